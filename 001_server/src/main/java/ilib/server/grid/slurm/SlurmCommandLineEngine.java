package ilib.server.grid.slurm;

import ilib.server.grid.CommandLineEngine;
import ilib.server.grid.CommandLineException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;

/**
 * Responsible for creating {@link CommandLine} instances from supplied parameters, executing the correct command
 * in a shell, and returning the command's result to the calling code.
 */
public class SlurmCommandLineEngine extends CommandLineEngine {

	/** sbatch command. */
	private static final String COMMAND_SBATCH = "sbatch";

	/** scancel command. */
	private static final String COMMAND_SCANCEL = "scancel";

	/** sinfo command. */
	private static final String COMMAND_SINFO = "sinfo";

	/** squeue command. */
	private static final String COMMAND_SQUEUE = "squeue";
	
	private static final Pattern SUBMIT_OUTPUT_PATTERN = Pattern.compile("Submitted batch job (\\d+)");

	
	/**
	 * Returns the ID from the first line matching the pattern, e.g. "Submitted batch job 103"
	 * gives "103". Otherwise the whole output must be a bare number. Anything else throws
	 * IllegalStateException, which is unchecked and is not turned into a SlurmException by sbatch.
	 */
	public static String parseJobId(String slurmSubmitOutput) {
		
		// a line of the output needs to contain this:
		// Submitted batch job 103
		// capture group 1 is the job ID
	
		String[] lines = slurmSubmitOutput.split(System.getProperty("line.separator"));
		for(String line : lines) {
			Matcher m = SUBMIT_OUTPUT_PATTERN.matcher(line);
			if(m.find()) {
				return m.group(1);
			}
		}
		
		// fallback: the whole output is just the numeric job ID
		String id = slurmSubmitOutput.trim();
		try {
			// Parsing only validates the number; the trimmed text is returned, so " 103\n" gives
			// "103".
			Long.parseLong(id);
			return id;
		} catch (NumberFormatException | NullPointerException nfe) {
			throw new IllegalStateException("Invalid SLURM submit response:\n" + slurmSubmitOutput + "\n\n");
		}
	}
	
	/**
	 * Executes the sbatch command, submitting a job at location {@code submitFileName}.
	 * @param submitFileName the path to the submit file to be submitted.
	 * @return SLURM's job ID for this job.
	 * @throws SlurmException if the sbatch command cannot be executed.
	 */
	public static String sbatch(String submitFileName) throws SlurmException {

		CommandLine cmdLine = new CommandLine(COMMAND_SBATCH);
		cmdLine.addArgument(submitFileName);

		try {
			String output = submit(cmdLine);
			return parseJobId(output);
		} catch (CommandLineException e) {
			throw new SlurmException("Failed to submit job script " + submitFileName + ". Error output: "
					+ e.getMessage());
		}
	}
	
	/**
	 * Executes the scancel command, terminating the specified job on the SLURM cluster.
	 * @param slurmJobId SLURM-assigned job ID.
	 * @throws SlurmException if the scancel command cannot be executed.
	 */
	public static void scancel(String slurmJobId) throws SlurmException {

		CommandLine cmdLine = new CommandLine(COMMAND_SCANCEL);
		cmdLine.addArgument(slurmJobId);

		try {
			submit(cmdLine);
		} catch (CommandLineException e) {
			throw new SlurmException("Failed to execute qdel command: " + e.getMessage(), e);
		}
	}	
	
	/**
	 * Executes the sinfo command, returning the partition and CPU state information of the cluster.
	 * @return trimmed sinfo output, one line per partition
	 * @throws SlurmException if the sinfo command cannot be executed.
	 */
	public static String sinfo() throws SlurmException {
			
		CommandLine cmdLine = new CommandLine(COMMAND_SINFO);
		// With no header and only these two columns, every output line looks like "high* 2/4/0/6",
		// which getClusterUsage splits on whitespace and slashes.
		cmdLine.addArgument("--noheader");
		cmdLine.addArgument("-O");
		cmdLine.addArgument("partition,cpusstate");

		try {
			return submit(cmdLine).trim();
		} catch (CommandLineException e) {
			throw new SlurmException("Failed to execute sinfo command: " + e.getMessage(), e);
		}
	}

	/**
	 * Executes the squeue command, returning the status code for a particular SLURM job.
	 * @param slurmJobId a valid (and possibly running) SLURM job ID.
	 * @return a status code such as R (running), PD (pending), CG (completing), CD (completed), see squeue documentation.
	 * @throws SlurmException if the squeue command cannot be executed.
	 */
	public static String squeue(String slurmJobId) throws SlurmException {
			
		CommandLine cmdLine = new CommandLine(COMMAND_SQUEUE);
		cmdLine.addArgument("--noheader");
		// Without quote handling, this space-containing argument is not wrapped in quotes and
		// reaches squeue as a single argument.
		cmdLine.addArgument("-o %t", false);
		cmdLine.addArgument("-j", false);
		cmdLine.addArgument(slurmJobId, false);

		try {
			// Trimming strips surrounding whitespace and the trailing newline, so callers get a
			// bare state code such as "R".
			return submit(cmdLine).trim();
		} catch (CommandLineException e) {
			throw new SlurmException("Failed to execute squeue command: " + e.getMessage(), e);
		}
	}
}
