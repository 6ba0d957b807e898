package ilib.server.utils;

/**
 * A failure the client is shown: its message is the answer's body.
 */
public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApiException(String message) {
		super(message);
	}
}
