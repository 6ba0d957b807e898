package ilib.server.utils;

/**
 * libsize could not tell a library's size.
 */
public class LibsizeException extends Exception {

	private static final long serialVersionUID = 1L;

	public LibsizeException(String message) {
		super(message);
	}
}
