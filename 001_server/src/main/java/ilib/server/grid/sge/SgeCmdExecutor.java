package ilib.server.grid.sge;

/**
 * {@link ilib.server.grid.AbstractClusterExecutor} implementation for the SGE scheduler which access SGE 
 * by invoking the binaries on the command line (i.e. qsub, qdel, etc).
 *
 */
public class SgeCmdExecutor extends AbstractSgeExecutor {

	@Override
	protected void qdel(String jobId) throws SgeException {
		SgeCommandLineEngine.qdel(jobId);		
	}

	@Override
	protected String qstat(String jobId) throws SgeException {
		String jobStatusCode = SgeCommandLineEngine.qstat(jobId);
		return SgeConstantUtils.getStatusStringForSgeCode(jobStatusCode);
	}

	@Override
	protected String qsub(String submitFilePath) throws SgeException {
		return SgeCommandLineEngine.qsub(submitFilePath);
	}

}
