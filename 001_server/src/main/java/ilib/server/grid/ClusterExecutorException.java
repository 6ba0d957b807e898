package ilib.server.grid;

/**
 * A scheduler could not do what was asked of it.
 */
public class ClusterExecutorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClusterExecutorException(String message) {
		super(message);
	}

	public ClusterExecutorException(String message, Throwable cause) {
		super(message, cause);
	}
}
