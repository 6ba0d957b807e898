package ilib.server.grid.slurm;

/**
 * Slurm could not do what was asked of it.
 */
public class SlurmException extends Exception {

	private static final long serialVersionUID = 1L;

	public SlurmException(String message) {
		super(message);
	}

	public SlurmException(String message, Throwable cause) {
		super(message, cause);
	}
}
