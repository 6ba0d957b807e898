package ilib.server.grid.sge;

import ilib.server.grid.CommandLineEngine;
import ilib.server.grid.CommandLineException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;

public class SgeCommandLineEngine extends CommandLineEngine {

	private static final String COMMAND_QDEL = "qdel";
	private static final String COMMAND_QSTAT = "qstat";
	private static final String COMMAND_QSUB = "qsub";
	
	/*
	 * When submitting a job to SGE, the response will look like:
	Your job 716322 ("sh") has been submitted
	
	We're interested in the job number, i.e. the '716322' number
	in this example
	*/
	private static final Pattern SUBMIT_OUTPUT_PATTERN = Pattern.compile("(Your job(?:-array)? |^)(\\d+)");
	
	/**
	 * Extracts a job id from the call to {@link #qsub(String)}.
	 * @param text
	 */
	public static String parseJobId(String text) {
		
		String[] lines = text.split(System.getProperty("line.separator"));
		
		// The last line that names the job (or is just its number) holds the number; an array
		// job's output may end with a line of its task range instead:
		/*
		Your job 6758604 ("005810_5172b3_00") has been submitted
		Job-array tasks 2-2 ("005810_5172b3_00") have been submitted
		 */
		for (int i = lines.length - 1; i >= 0; i--) {
			Matcher m = SUBMIT_OUTPUT_PATTERN.matcher(lines[i].trim());
			if (m.find()) {
				return m.group(2);
			}
		}
		throw new IllegalStateException("Invalid SGE submit response:\n" + text + "\n\n");
	}
	

	/**
	 * Invokes the 'qdel' command with the given id as an argument.
	 * @param jobId
	 * @throws SgeException
	 */
	public static void qdel(String jobId) throws SgeException {
		CommandLine cmdLine = new CommandLine(SgeCommandLineEngine.COMMAND_QDEL);
		cmdLine.addArgument(jobId);
		try {
			submit(cmdLine);
		} catch (CommandLineException e) {
			throw new SgeException("Failed to delete job " + jobId + ". Error output: " + e.getMessage());
		}
	}
	
	/**
	 * Performs a call to qstat and returns the job state letter code for the given 
	 * job id. If the job id cannot
	 * be found, "U" will be returned instead.
	 * @param jobId
	 * @return
	 * @throws SgeException
	 */
	public static String qstat(String jobId) throws SgeException {
		CommandLine cmdLine = new CommandLine(SgeCommandLineEngine.COMMAND_QSTAT);
		
		try {
			String output = submit(cmdLine);

			Map<String, String> jobIdToStatusMap = new HashMap<>();
			
			// Map each job id (first column) to its state (fifth column)
			String[] lines = output.split(System.getProperty("line.separator"));
			
			// Skip header lines
			int index = 0;
			for (String line : lines) {
				if (index++ < 2) {
					continue;
				}
				
				String jobStateLine = line.trim();
				String[] splited = jobStateLine.split("\\s+");
				jobIdToStatusMap.put(splited[0], splited[4]);
			
			}
			
			String jobState = jobIdToStatusMap.get(jobId);
			return (jobState == null) ? "U" : jobState;
		} catch (CommandLineException e) {
			throw new SgeException("Failed to execute qstat" + e.getMessage());
		}
	}
	
	/**
	 * Invokes the 'qsub' command with the given submit file name as argument
	 * @param submitFileName
	 * @return
	 * @throws SgeException 
	 */
	public static String qsub(String submitFileName) throws SgeException {
		CommandLine cmdLine = new CommandLine(SgeCommandLineEngine.COMMAND_QSUB);
		cmdLine.addArgument(submitFileName);
		
		try {
			String output = submit(cmdLine);
			return parseJobId(output);
		} catch (CommandLineException e) {
			throw new SgeException("Failed to submit job script " + submitFileName + ". Error output: " + e.getMessage());
		}
	}
	
	/**
	 * Invokes the qstat -g c command to retrieve a list of queues and their utilization
	 * @return the output of the command
	 * @throws SgeException 
	 */
	public static String retrieveClusterUsage() throws SgeException {
		CommandLine cmdLine = new CommandLine(SgeCommandLineEngine.COMMAND_QSTAT);
		cmdLine.addArgument("-g");
		cmdLine.addArgument("c");
		
		try {
			return submit(cmdLine);
		} catch (CommandLineException e) {
			throw new SgeException(e.getMessage(),e);
		}
	}

	
}
