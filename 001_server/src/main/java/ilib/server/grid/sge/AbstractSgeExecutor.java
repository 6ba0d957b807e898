package ilib.server.grid.sge;

import ilib.server.api.dto.JobSubmissionDetailsDTO;
import ilib.server.api.dto.confgen.ConfGenSubmissionDetailsDTO;
import ilib.server.api.dto.screening.ScreeningSubmissionDetailsDTO;
import ilib.server.grid.AbstractClusterExecutor;
import ilib.server.grid.ClusterExecutorException;
import ilib.server.persistence.entity.ConfGenGridExecution;
import ilib.server.persistence.entity.ConfgenJob;
import ilib.server.persistence.entity.GridExecution;
import ilib.server.persistence.entity.Job;
import ilib.server.persistence.entity.ScreeningGridExecution;
import ilib.server.persistence.entity.ScreeningJob;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Base class for those schedulers which access SGE through the use of the 
 * command line (rather than through JavaDRMAA).
 *
 */
public abstract class AbstractSgeExecutor extends AbstractClusterExecutor {

	/**
	 * Delete the given job
	 * @param jobId
	 * @throws SgeException
	 */
	protected abstract void qdel(String jobId) throws SgeException;
	
	/**
	 * Get job state string
	 * @param jobId
	 * @return
	 * @throws SgeException
	 */
	protected abstract String qstat(String jobId) throws SgeException;

	/**
	 * Add the job to the SGE queue
	 * @param submitFilePath
	 * @return The job id assigned by SGE
	 * @throws SgeException
	 */
	protected abstract String qsub(String submitFilePath) throws SgeException;

	void addSGEPreamble(
		StringBuffer submitFileBuffer, Job job, 
		GridExecution gridExecution, JobSubmissionDetailsDTO jobSubmissionDetailsDTO
	) {
		
		submitFileBuffer.append("####  SGE preamble\n");
		
		// Name SGE job
		submitFileBuffer.append("#$ -N ").append(toSingleLine(job.getName())).append("\n");
				
		// Use bash to run job
		submitFileBuffer.append("#$ -S /bin/bash").append("\n");
		
		// Do not merge stderr into stdout
		submitFileBuffer.append("#$ -j n").append("\n");
		
		// Export the submitting environment to the job
		submitFileBuffer.append("#$ -V").append("\n");
		
		// Request the configured number of slots in the configured parallel environment
		submitFileBuffer.append("#$ -pe ").append(
			settingsManager.getSgeParallelEnvironment()).append(" ").append(
			jobSubmissionDetailsDTO.getSchedulerSlotsPerJob()).append("\n");
		
		// If one specifies a queue, we add it. Otherwise the SGE default queue is used.
		if (settingsManager.getSgeQueue() != null && !settingsManager.getSgeQueue().equals("")) {
			submitFileBuffer.append("#$ -q ").append(settingsManager.getSgeQueue()).append("\n");
		}

		// Add priority to job
		submitFileBuffer.append("#$ -p ").append(Math.abs(jobSubmissionDetailsDTO.getNegativePriority()) * -1).append("\n");
		
		// Log file for stdout
		File nonErrorLogFile = new File(pathUtils.getNonErrorLogOutputFileForId(job, gridExecution.getFileIdentifier()));
		nonErrorLogFile.getParentFile().mkdir(); // Ensure that the parent directory exists
		submitFileBuffer.append("#$ -o ").append(nonErrorLogFile.getAbsolutePath()).append("\n");
		
		// Log file for stderr and our own progress logging
		File errorAndProgressFile = new File(pathUtils.getErrorAndProgressOutputFileForId(job, gridExecution.getFileIdentifier()));
		submitFileBuffer.append("#$ -e ").append(errorAndProgressFile.getAbsolutePath()).append("\n");
		
		String additionalOptionString = "";
		
		if (jobSubmissionDetailsDTO.getSgeOptionString() != null && !jobSubmissionDetailsDTO.getSgeOptionString().equals("")) {
			additionalOptionString += jobSubmissionDetailsDTO.getSgeOptionString();
		} else { // use default value from settings
			additionalOptionString += settingsManager.getSgeOptionString();
		}
		
		if (!additionalOptionString.equals("")) {
			submitFileBuffer.append("#$ " + toSingleLine(additionalOptionString)).append("\n");
		}
				
		submitFileBuffer.append("####  End SGE preamble\n\n");
	}

	/**
	 * Joins the lines of a value into one line so that it stays within a single
	 * directive line of the submit script.
	 */
	private static String toSingleLine(String value) {
		return value == null ? null : value.replaceAll("[\\r\\n]+", " ");
	}

	@Override
	public String getClusterUsage() throws ClusterExecutorException {
		String queue = settingsManager.getSgeQueue();
		try {
			// Get queue occupancy information
			String output = SgeCommandLineEngine.retrieveClusterUsage();

			String[] lines = output.split(System.getProperty("line.separator"));

			// Without a configured queue, jobs may run in any queue: the queue lines after the two
			// header lines are added up
			if (queue == null || queue.isEmpty()) {
				int available = 0;
				int total = 0;
				for (int i = 2; i < lines.length; i++) {
					String[] columns = lines[i].trim().split("\\s+");
					available += Integer.parseInt(columns[4]);
					total += Integer.parseInt(columns[5]);
				}
				return available + "/" + total;
			}

			// Find the line describing the configured queue, whose name is the first column
			String correctQueueLine = "";
			for (String line : lines) {
				if (line.split("\\s+")[0].equals(queue)) {
					correctQueueLine = line;
					break;
				}
			}
			
			if (correctQueueLine.isEmpty()) {
				throw new SgeException(
					"Could not retrieve current slot utilization information" +
						" for queue " + queue);
			}
			String[] columns = correctQueueLine.split("\\s+");
			
			if (columns.length < 6) {
				throw new SgeException("Could not parse SGE slot utilization information for queue " + queue);
			}
			
			return columns[4] + "/" + columns[5];
		} catch (SgeException e) {
			throw new ClusterExecutorException("Failed to gather cluster usage information from SGE: " + e.getMessage(),e);
		}
	}

	@Override
	public String getJobProgramStatus(String jobId)  throws ClusterExecutorException {
		try {
			return qstat(jobId);
		} catch (SgeException e) {
			throw new ClusterExecutorException("SGE Executor failed to retrieve job status for ID " + jobId + ":" + e.getMessage(), e);
		}
	}

	@Override
	public String restartGridExecution(
		Job job, GridExecution gridExecution
	) throws ClusterExecutorException {
		try {
			return qsub(pathUtils.getSgeSubmitFilePathForJob(job, gridExecution.getFileIdentifier()));
		} catch (SgeException e) {
			throw new ClusterExecutorException("Failed to restart SGE job: " + e.getMessage(), e);
		}
	}
	
	@Override
	@SneakyThrows
	public String submitConfGenJob(
		ConfgenJob confgenJob, ConfGenGridExecution confGenGridExecution, 
		ConfGenSubmissionDetailsDTO confGenSubmissionDetailsDTO
	) throws ClusterExecutorException {
		
		StringBuffer submitFileBuffer = new StringBuffer();
		addSGEPreamble(
			submitFileBuffer, confgenJob, confGenGridExecution, confGenSubmissionDetailsDTO);

		submitFileBuffer.append(settingsManager.getIdbgenExecutablePath()).append(" \\\n");
		List<String> argumentList = getConfGenArguments(
			confgenJob, confGenGridExecution, confGenSubmissionDetailsDTO);
		addArguments(submitFileBuffer, argumentList);
		
		// Save specialized job step values to job
		confgenJob.setCommand(settingsManager.getIdbgenExecutablePath());
		confgenJob.setNativeSpecification("sge");

		// Write the submit file for qsub use
		try (BufferedWriter bufferedWriter = new BufferedWriter(
			new FileWriter(pathUtils.getSgeSubmitFilePathForJob(
				confgenJob, confGenGridExecution.getFileIdentifier())))) {
			bufferedWriter.write(submitFileBuffer.toString());
		} catch (IOException e) {
			throw new ClusterExecutorException("Failed to write SGE submit file: " + e.getMessage(), e);
		}
				
		try {
			return qsub(
				pathUtils.getSgeSubmitFilePathForJob(confgenJob, confGenGridExecution.getFileIdentifier()));
		} catch (SgeException e) {
			throw new ClusterExecutorException("Faild to submit job to SGE: " + e.getMessage(), e);
		}
	}

	@Override
	@SneakyThrows
	public String submitScreeningJob(
		ScreeningJob screeningJob, ScreeningGridExecution screeningGridExecution, 
		ScreeningSubmissionDetailsDTO screeningSubmissionDetailsDTO
	) throws ClusterExecutorException {
		
		StringBuffer submitFileBuffer = new StringBuffer();
		addSGEPreamble(
			submitFileBuffer, screeningJob, 
			screeningGridExecution, screeningSubmissionDetailsDTO);

		submitFileBuffer.append(settingsManager.getIscreenExecutablePath()).append(" \\\n");
		List<String> argumentList = 
			getScreeningArguments(screeningJob, screeningGridExecution, screeningSubmissionDetailsDTO);
		addArguments(submitFileBuffer, argumentList);
		
		screeningJob.setNumCores(screeningSubmissionDetailsDTO.getIscreenCores());
		screeningJob.setCommand(settingsManager.getIscreenExecutablePath());
		screeningJob.setNativeSpecification("sge");
		screeningJob.setProgressMode(ISCREEN_PROGRESS_MODE);
		screeningJob.setExecMode(CMDLINE_EXECUTION_MODE);

		// Write the submit file for qsub use
		try (BufferedWriter bufferedWriter = new BufferedWriter(
			new FileWriter(pathUtils.getSgeSubmitFilePathForJob(
				screeningJob, screeningGridExecution.getFileIdentifier())))) {
			bufferedWriter.write(submitFileBuffer.toString());
		} catch (IOException e) {
			throw new ClusterExecutorException("Failed to write SGE submit file: " + e.getMessage(), e);
		}
				
		try {
			return qsub(
				pathUtils.getSgeSubmitFilePathForJob(screeningJob, screeningGridExecution.getFileIdentifier()));
		} catch (SgeException e) {
			throw new ClusterExecutorException("Failed to submit screening job to SGE: " + e.getMessage(), e);
		}
	}

	@Override
	public void terminateJob(String jobId) throws ClusterExecutorException {
		try {
			qdel(jobId);
		} catch (SgeException e) {
			throw new ClusterExecutorException("Failed to cancel job with SGE ID " + jobId, e);
		}
	}
	
}
