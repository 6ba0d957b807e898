/*
 * Runs the SGE qdel, qstat and qsub operations through a shared DRMAA session instead of shell
 * commands. Each DrmaaException is rethrown as an SgeException that keeps the original as its
 * cause.
 */
package ilib.server.grid.sge;

import org.ggf.drmaa.DrmaaException;
import org.ggf.drmaa.JobTemplate;
import org.ggf.drmaa.Session;

public class SgeDrmaaExecutor extends AbstractSgeExecutor {

	@Override
	protected void qdel(String sgeJobID) throws SgeException {
		
		try {
			DrmaaClientSingleton.getInstance().getSession().control(sgeJobID, Session.TERMINATE);
		} catch (DrmaaException e) {
			throw new SgeException(String.format("Failed to cancel SGE job %s via DRMAA: %s", sgeJobID, 
				e.getMessage()), e);
		}
		
	}
	
	
	@Override
	protected String qstat(String sgeJobID) throws SgeException {
		
		String status;
		try {
			// DRMAA reports the job state as an int, which SgeConstantUtils turns into the status
			// string that callers receive.
			int statusCode = DrmaaClientSingleton.getInstance().getSession().getJobProgramStatus(sgeJobID);

			status = SgeConstantUtils.getStatusStringForIntCode(statusCode);
		} catch (DrmaaException e) {
			throw new SgeException("Failed to execute qstat command via DRMAA: " + e.getMessage(), e);
		}
		
		return status;
	}
	
	
	@Override
	protected String qsub(String sgeFilePath) throws SgeException {
		
		String sgeId;
		try {
			JobTemplate template = DrmaaClientSingleton.getInstance().getSession().createJobTemplate();
			// "-b n" makes SGE treat the remote command as a job script rather than a binary.
			template.setNativeSpecification("-b n");
			template.setRemoteCommand(sgeFilePath);

			// Submission goes through the singleton rather than the session directly, and the ID
			// it returns is the one that qstat and qdel later take.
			sgeId = DrmaaClientSingleton.getInstance().submitJob(template);
		} catch (DrmaaException e) {
			throw new SgeException("Failed to submit job to SGE via DRMAA: " + e.getMessage(), e);
		}
		
		return sgeId;
	}
}
