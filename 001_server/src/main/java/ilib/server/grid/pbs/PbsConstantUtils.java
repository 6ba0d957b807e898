/*
 * Maps a PBS job state letter to a job program status string, covering only running, exited and
 * queued jobs.
 */
package ilib.server.grid.pbs;

import ilib.server.api.constants.JobProgramStatusStrings;

public class PbsConstantUtils {

	public static String getStatusStringForPBSLetter(String pbsLetter) {
		switch (pbsLetter) {
		case "R": // Job is running
			return JobProgramStatusStrings.RUNNING.toString();
		case "C": // Job exited
			return JobProgramStatusStrings.DONE.toString();
		case "Q": // Job queued
			return JobProgramStatusStrings.QUEUED_ACTIVE.toString();
		}
		// Every other letter yields this fixed text rather than a status value.
		return "constant not defined";
	}
	
}
