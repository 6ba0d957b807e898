package ilib.server.grid.slurm;

import ilib.server.api.constants.JobProgramStatusStrings;

public class SlurmConstantUtils {

	/**
	 * Maps a squeue state code (%t) to a program status. An empty code means the job has left the
	 * queue.
	 */
	public static String getStatusStringForSlurmCode(String slurmCode) {
		switch (slurmCode) {
		case "PD": // pending
		case "CF": // configuring
			return JobProgramStatusStrings.QUEUED_ACTIVE.toString();
		case "R": // running
		case "CG": // completing
			return JobProgramStatusStrings.RUNNING.toString();
		case "": // no longer in the queue
		case "CD": // completed
			return JobProgramStatusStrings.DONE.toString();
		case "F": // failed
		case "CA": // cancelled
		case "TO": // timeout
		case "NF": // node failure
		case "OOM": // out of memory
			return JobProgramStatusStrings.FAILED.toString();
		}
		return JobProgramStatusStrings.UNDETERMINED.toString();
	}
}
