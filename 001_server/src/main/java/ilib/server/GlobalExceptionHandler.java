package ilib.server;

import ilib.server.utils.ApiException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.WebRequest;

/**
 * MVC class advice that globally catches exceptions instead a try-catch all over the place in controller classes.
 */
@ControllerAdvice(
    annotations = RestController.class
)
public class GlobalExceptionHandler {

  private static final Logger log = LogManager.getLogger();

  /**
   * Handles exceptions, that might occur with control flow. These exceptions must be displayed to the user.
   */
  @ExceptionHandler({ApiException.class})
  @Order(Ordered.HIGHEST_PRECEDENCE)
  public ResponseEntity<String> handleApiException(Exception ex, WebRequest request) {
    log.error("ApiException encountered: ", ex);
    // The exception message is sent to the client unchanged, with status 500.
    return new ResponseEntity<>(ex.getMessage(), new HttpHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
  }

  /**
   * Handles unexpected exceptions. The user is asked to report them to the developers.
   */
  @ExceptionHandler({Exception.class})
  @Order(Ordered.LOWEST_PRECEDENCE)
  public ResponseEntity<String> handleException(Exception ex, WebRequest request) {
    log.error("Unexpected error: ", ex);
    // Spring picks the handler with the closest matching exception type, so this one only gets
    // exceptions that no more specific handler declares.
    return new ResponseEntity<>("An unexpected error occured. Please inform the developers: " + ex.getMessage(),
        new HttpHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
  }

  /**
   * Handles exceptions related to request model validation errors. They take precedence over the generic handler.
   */
  @ExceptionHandler({MethodArgumentNotValidException.class})
  @Order(Ordered.HIGHEST_PRECEDENCE)
  protected ResponseEntity<String> handleMethodArgumentNotValid(MethodArgumentNotValidException ex,
      WebRequest request) {
    log.error("Validation Error: ", ex);
    StringBuilder allErrorsString = new StringBuilder("Validation error(s):");
    // Only field errors are listed, one per line, e.g. "Invalid value submitted for name: null".
    ex.getBindingResult().getFieldErrors().forEach(fieldError -> allErrorsString
        .append(String.format("\nInvalid value submitted for %s: %s", fieldError.getField(),
            fieldError.getRejectedValue())));

    // Validation failures answer 400, unlike the other handlers, which answer 500.
    return new ResponseEntity<>(allErrorsString.toString(), HttpStatus.BAD_REQUEST);
  }
}
