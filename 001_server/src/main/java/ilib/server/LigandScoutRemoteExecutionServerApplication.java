/*
 * Boots the Spring application with scheduling, transactions and async execution enabled, and sets
 * how async tasks run and how their failures are logged. Async methods run on a
 * SimpleAsyncTaskExecutor, and exceptions escaping void async methods reach a handler that logs
 * either the method's @ExceptionHandling message filled with the call arguments, or a generic
 * error with the stack trace.
 */
package ilib.server;

import ilib.server.utils.ExceptionHandling;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@SpringBootApplication
@EnableScheduling
@EnableTransactionManagement
@EnableAsync
public class LigandScoutRemoteExecutionServerApplication implements AsyncConfigurer {

  private static final Logger log = LogManager.getLogger(LigandScoutRemoteExecutionServerApplication.class);

  /**
   * Handle exceptions, that are thrown in async methods. Only of importance, when method return type is void.
   */
  @Override
  public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
    return new AsyncUncaughtExceptionHandler() {
      @Override
      public void handleUncaughtException(final Throwable ex, final Method method, final Object... params) {
        // Only an annotation declared on the method itself is found; for finishConfGenJob(42L) the
        // message becomes "Post-processing conformer generation job 42 failed...", with params
        // filling the %s placeholders in order.
        ExceptionHandling exceptionHandling = method.getDeclaredAnnotation(ExceptionHandling.class);
        // Case, that task does not declare @ExceptionHandling annotation.
        if (exceptionHandling == null) {
          log.debug("Async task " + method + " does not declare @ExceptionHandling");
          log.error("Async task execution could not be finished successfully", ex);
        } else {
          log.error(String.format(exceptionHandling.errorMessage(), params));
        }
      }
    };
  }

  /**
   * Property configurer bean, so that bean definitions support ${variables} inside their values.
   */
  @Bean
  public static PropertySourcesPlaceholderConfigurer createPropertyConfigurer() {
    // The bean method is static so that this post-processor can be created before the other beans
    // whose ${...} values it resolves.
    PropertySourcesPlaceholderConfigurer propertyConfigurer = new PropertySourcesPlaceholderConfigurer();
    // Surrounding whitespace is stripped from resolved property values, so "8080 " resolves to
    // "8080".
    propertyConfigurer.setTrimValues(true);
    return propertyConfigurer;
  }

  public static void main(String[] args)
      throws NoSuchAlgorithmException, FileNotFoundException, IOException {

    final SpringApplication application = new SpringApplication(LigandScoutRemoteExecutionServerApplication.class);
    // The listener is added before run so that it is in place for events published while the
    // context starts.
    application.addListeners(new LoggingDirectoryInitializationListener());
    application.run(args);
  }

  @Override
  public Executor getAsyncExecutor() {
    // SimpleAsyncTaskExecutor starts a new thread for every task and reuses none, so concurrent
    // async calls are not bounded by a pool.
    return new SimpleAsyncTaskExecutor();
  }
}
