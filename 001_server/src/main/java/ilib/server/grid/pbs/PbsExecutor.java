package ilib.server.grid.pbs;

import com.tupilabs.pbs.PBS;
import com.tupilabs.pbs.model.Job;

import ilib.server.api.dto.JobSubmissionDetailsDTO;
import ilib.server.api.dto.confgen.ConfGenSubmissionDetailsDTO;
import ilib.server.api.dto.screening.ScreeningSubmissionDetailsDTO;
import ilib.server.grid.AbstractClusterExecutor;
import ilib.server.grid.ClusterExecutorException;
import ilib.server.persistence.entity.ConfGenGridExecution;
import ilib.server.persistence.entity.ConfgenJob;
import ilib.server.persistence.entity.GridExecution;
import ilib.server.persistence.entity.ScreeningGridExecution;
import ilib.server.persistence.entity.ScreeningJob;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;

/**
 * {@link AbstractClusterExecutor} for Torque PBS clusters. 
 *
 */
public class PbsExecutor extends AbstractClusterExecutor {
	
	public PbsExecutor() {
		super();
	}

	@Override
	public String getClusterUsage() throws ClusterExecutorException {
		return null;
	}

	@Override
	public String getJobProgramStatus(String jobId)  throws ClusterExecutorException {
		List<Job> jobs = PBS.qstat(jobId);
		if (jobs.size() != 1) {
			throw new ClusterExecutorException("Failed to retrieve job status from PBS/Torque");
		}
		return PbsConstantUtils.getStatusStringForPBSLetter(jobs.get(0).getState());
	}

	@Override
	@SneakyThrows
	public String submitConfGenJob(
		ConfgenJob confGenJob, 	ConfGenGridExecution confGenGridExecution, 
		ConfGenSubmissionDetailsDTO confGenSubmissionDetailsDTO
	) throws ClusterExecutorException {
		
		StringBuffer submitFileBuffer = new StringBuffer();
		addPBSPreamble(
			submitFileBuffer, confGenJob, confGenGridExecution, confGenSubmissionDetailsDTO);
		
		// This is the main body of the submit file
		submitFileBuffer.append(settingsManager.getIdbgenExecutablePath()).append(" \\\n");
		List<String> arguments = getConfGenArguments(
			confGenJob, confGenGridExecution, confGenSubmissionDetailsDTO);
		addArguments(submitFileBuffer, arguments);
		
		// Write the submit file for qsub use
		try (BufferedWriter bw = new BufferedWriter(
			new FileWriter(pathUtils.getPbsSubmitFilePathForJob(confGenJob, confGenGridExecution.getFileIdentifier())))) {
			bw.write(submitFileBuffer.toString());
		} catch (IOException e) {
			throw new ClusterExecutorException("Failed to write pbs/torque submit file: " + e.getMessage(), e);
		}
		
		// Submit job with Torque and keep only the part of the returned id before the first dot
		String pbsJobId = 
			PBS.qsub(pathUtils.getPbsSubmitFilePathForJob(confGenJob, confGenGridExecution.getFileIdentifier()));
		return pbsJobId.split("\\.")[0];
	}
	
	void addPBSPreamble(
		StringBuffer submitFileBuffer, ilib.server.persistence.entity.Job job, 
		GridExecution gridExecution, JobSubmissionDetailsDTO jobSubmissionDetailsDTO
	) {
		
		submitFileBuffer.append("####  PBS preamble\n");
		submitFileBuffer.append("#PBS -N ").append(toSingleLine(job.getName())).append("\n");
		submitFileBuffer.append("#PBS -l nodes=1:ppn=").append(jobSubmissionDetailsDTO.getSchedulerSlotsPerJob()).append("\n");
		submitFileBuffer.append("#PBS -p ").append(Math.abs(jobSubmissionDetailsDTO.getNegativePriority()) * -1).append("\n");
		
		// NOTE that for both qsub -o and -e pbs creates temporary log files which are transferred to the
		// designated location on completion
		
		// Log file for stdout
		File nonErrorLogFile = new File(pathUtils.getNonErrorLogOutputFileForId(job, gridExecution.getFileIdentifier()));
		nonErrorLogFile.getParentFile().mkdir(); // Ensure that the parent directory exists
		submitFileBuffer.append("#PBS -o ").append(nonErrorLogFile.getAbsolutePath()).append("\n");
		
		// Log file for stderr and our own progress logging
		File errorAndProgressFile = new File(pathUtils.getErrorAndProgressOutputFileForId(job, gridExecution.getFileIdentifier()));
		submitFileBuffer.append("#PBS -e ").append(errorAndProgressFile.getAbsolutePath()).append("\n");
				
		submitFileBuffer.append("####  End PBS preamble\n\n");
	}

	/**
	 * Joins the lines of a value into one line so that it stays within a single
	 * directive line of the submit script.
	 */
	private static String toSingleLine(String value) {
		return value == null ? null : value.replaceAll("[\\r\\n]+", " ");
	}

	@Override
	@SneakyThrows
	public String submitScreeningJob(
		ScreeningJob screeningJob, ScreeningGridExecution screeningGridExecution, 
		ScreeningSubmissionDetailsDTO screeningSubmissionDetailsDTO
	) throws ClusterExecutorException {
		
		StringBuffer submitFileBuffer = new StringBuffer();
		addPBSPreamble(
			submitFileBuffer, screeningJob, screeningGridExecution, screeningSubmissionDetailsDTO);
		
		submitFileBuffer.append(settingsManager.getIscreenExecutablePath()).append(" \\\n");
		List<String> arguments = getScreeningArguments(
			screeningJob, screeningGridExecution, screeningSubmissionDetailsDTO);
		addArguments(submitFileBuffer, arguments);
		
		// Save specialized job step values to job
		screeningJob.setNumCores(screeningSubmissionDetailsDTO.getIscreenCores());
		screeningJob.setCommand(settingsManager.getIscreenExecutablePath());
		screeningJob.setNativeSpecification("pbs/torque");
		screeningJob.setProgressMode(ISCREEN_PROGRESS_MODE);
		screeningJob.setExecMode(CMDLINE_EXECUTION_MODE);

		try (BufferedWriter bufferedWriter = new BufferedWriter(
			new FileWriter(pathUtils.getPbsSubmitFilePathForJob(
				screeningJob, screeningGridExecution.getFileIdentifier())))) {
			bufferedWriter.write(submitFileBuffer.toString());
		} catch (IOException e) {
			throw new ClusterExecutorException("Failed to write pbs/torque submit file: " + e.getMessage(), e);
		}

		String pbsJobIdDotQueue =
			PBS.qsub(pathUtils.getPbsSubmitFilePathForJob(screeningJob, screeningGridExecution.getFileIdentifier()));
		// Keep only the part of the returned id before the first dot
		String[] splits = pbsJobIdDotQueue.split("\\.");
		return splits[0];
	}

	@Override
	public void terminateJob(String jobId) throws ClusterExecutorException {
		PBS.qdel(jobId);
	}

	@Override
	public String restartGridExecution(
		ilib.server.persistence.entity.Job job, GridExecution gridExecution
	) throws ClusterExecutorException {

		String pbsJobIdDotQueue =
			PBS.qsub(pathUtils.getPbsSubmitFilePathForJob(
				job, gridExecution.getFileIdentifier()));
		String[] splits = pbsJobIdDotQueue.split("\\.");
		return splits[0];
	}
	
}
