package ilib.server.grid.sge;

import ilib.server.api.constants.JobProgramStatusStrings;

import org.ggf.drmaa.Session;

public class SgeConstantUtils {

	/**
	 * Maps a qstat state column to a program status. "U" is what SgeCommandLineEngine.qstat answers
	 * for a job that is no longer listed.
	 */
	public static String getStatusStringForSgeCode(String sgeCode) {
		switch (sgeCode) {
		case "qw": // queued, waiting
		case "hqw": // queued, on hold
			return JobProgramStatusStrings.QUEUED_ACTIVE.toString();
		case "t": // being transferred to its host
		case "r": // running
		case "Rr": // restarted, running
			return JobProgramStatusStrings.RUNNING.toString();
		case "U": // no longer listed
			return JobProgramStatusStrings.DONE.toString();
		case "dr": // being deleted
		case "dt":
		case "Eqw": // error, stays queued
			return JobProgramStatusStrings.FAILED.toString();
		}
		return JobProgramStatusStrings.UNDETERMINED.toString();
	}

	/**
	 * Maps a DRMAA job program status to a program status.
	 */
	public static String getStatusStringForIntCode(int drmaaCode) {
		switch (drmaaCode) {
		case Session.QUEUED_ACTIVE:
		case Session.SYSTEM_ON_HOLD:
		case Session.USER_ON_HOLD:
		case Session.USER_SYSTEM_ON_HOLD:
			return JobProgramStatusStrings.QUEUED_ACTIVE.toString();
		case Session.RUNNING:
			return JobProgramStatusStrings.RUNNING.toString();
		case Session.DONE:
			return JobProgramStatusStrings.DONE.toString();
		case Session.FAILED:
			return JobProgramStatusStrings.FAILED.toString();
		}
		return JobProgramStatusStrings.UNDETERMINED.toString();
	}
}
