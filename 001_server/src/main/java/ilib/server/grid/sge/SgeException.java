package ilib.server.grid.sge;

/**
 * Grid Engine could not do what was asked of it.
 */
public class SgeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SgeException(String message) {
		super(message);
	}

	public SgeException(String message, Throwable cause) {
		super(message, cause);
	}
}
