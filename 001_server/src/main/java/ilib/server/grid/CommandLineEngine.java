package ilib.server.grid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;

/**
 * Runs scheduler commands for the command-line engines.
 */
public class CommandLineEngine {

	/**
	 * Runs the command and returns its standard output.
	 * @throws CommandLineException with the error output (or the reason it could not start) when
	 * the command fails
	 */
	public static String submit(CommandLine cmdLine) throws CommandLineException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
		DefaultExecutor executor = new DefaultExecutor();
		executor.setStreamHandler(new PumpStreamHandler(output, errorOutput));
		try {
			executor.execute(cmdLine);
		} catch (IOException e) {
			String error = errorOutput.toString().trim();
			throw new CommandLineException(error.isEmpty() ? e.getMessage() : error);
		}
		return output.toString();
	}
}
