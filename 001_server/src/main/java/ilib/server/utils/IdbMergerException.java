package ilib.server.utils;

/**
 * idbmerger could not be run.
 */
public class IdbMergerException extends Exception {

	private static final long serialVersionUID = 1L;

	public IdbMergerException(String message) {
		super(message);
	}
}
