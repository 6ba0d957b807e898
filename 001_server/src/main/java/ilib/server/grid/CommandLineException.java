package ilib.server.grid;

/**
 * A scheduler command failed; the message is its error output.
 */
public class CommandLineException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandLineException(String message) {
		super(message);
	}
}
