/*
 * Turns a conformer-generation or screening job into a bash script of #SBATCH directives followed
 * by one executable command. The script is written to the path pathUtils gives for the job and
 * file identifier, then passed to sbatch, which returns SLURM's job ID. Both submit methods share
 * addSLURMPreamble and differ only in executable, arguments and the fields they set on the job.
 * Usage, status and cancellation go to sinfo, squeue and scancel through SlurmCommandLineEngine.
 * restartGridExecution resubmits the script already on disk, so it needs an earlier submit for the
 * same job and execution.
 */
package ilib.server.grid.slurm;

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

public class SlurmExecutor extends AbstractClusterExecutor {
	
	
	/*
	 * =========================================
	 * Job submission:
	 * =========================================
	 */
	
	private void addSLURMPreamble(StringBuffer submitFileBuffer, Job job, GridExecution gridExecution,
			JobSubmissionDetailsDTO jobSubmissionDetailsDTO) {

		submitFileBuffer.append("#!/bin/bash\n\n");
		submitFileBuffer.append("####  SLURM preamble\n");
		// A newline in the name would end the directive and leave the rest as a script line, so
		// each run of CR/LF becomes one space.
		submitFileBuffer.append("#SBATCH -J ").append(toSingleLine(job.getName())).append("\n");
		submitFileBuffer.append("#SBATCH -N 1\n"); // ensure just one node is allocated.

		// set number of tasks
		submitFileBuffer.append("#SBATCH --ntasks=").append(jobSubmissionDetailsDTO.getSchedulerSlotsPerJob()).append("\n");

		// An empty partition setting writes no directive, which leaves the choice to SLURM's
		// default partition.
		String slurmPartition = settingsManager.getSlurmPartition();
		if(!slurmPartition.isEmpty()) {
			submitFileBuffer.append("#SBATCH --partition=").append(slurmPartition).append("\n");			
		}

		// the nice value is the absolute value of the negative priority
		submitFileBuffer.append("#SBATCH --nice=").append(Math.abs(jobSubmissionDetailsDTO.getNegativePriority())).append("\n");

		// Only the immediate parent folder is created, and before submission, because SLURM writes
		// the --output file but does not create its directory.
		File nonErrorLogFile = new File(pathUtils.getNonErrorLogOutputFileForId(job, gridExecution.getFileIdentifier()));
		nonErrorLogFile.getParentFile().mkdir();
		submitFileBuffer.append("#SBATCH --output=").append(nonErrorLogFile.getAbsolutePath()).append("\n");

		File errorAndProgressFile = new File(pathUtils.getErrorAndProgressOutputFileForId(job, gridExecution.getFileIdentifier()));
		submitFileBuffer.append("#SBATCH --error=").append(errorAndProgressFile.getAbsolutePath()).append("\n");
		
		String additionalOptionString = "";

		// A non-empty per-job option string replaces the settings default entirely and the two are
		// never merged, so a DTO value of "--mem=4G" means any settings options are ignored.
		if(jobSubmissionDetailsDTO.getSgeOptionString() != null && !jobSubmissionDetailsDTO.getSgeOptionString().equals("")) {
			additionalOptionString += jobSubmissionDetailsDTO.getSgeOptionString();
		} else {
			additionalOptionString += settingsManager.getSlurmOptionString();
		}
		
		// If both sources are empty no line is written; otherwise the whole string becomes one
		// flattened #SBATCH line.
		if(!additionalOptionString.equals("")) {
			submitFileBuffer.append("#SBATCH " + toSingleLine(additionalOptionString)).append("\n");
		}
		
		submitFileBuffer.append("####  End SLURM preamble\n\n");
	}

	/**
	 * Null passes through unchanged; "a", CR, LF, "b" becomes "a b" because a run of breaks counts
	 * as one.
	 */
	private static String toSingleLine(String value) {
		return value == null ? null : value.replaceAll("[\\r\\n]+", " ");
	}
	
	@Override
	public String submitConfGenJob(ConfgenJob confGenJob, ConfGenGridExecution confGenGridExecution,
			ConfGenSubmissionDetailsDTO confGenSubmissionDetailsDTO) throws ClusterExecutorException {


		StringBuffer submitFileBuffer = new StringBuffer();
		// The preamble must come first, because sbatch reads #SBATCH directives only before the
		// script's first command line.
		addSLURMPreamble(submitFileBuffer, confGenJob, confGenGridExecution, confGenSubmissionDetailsDTO);

		// append executable path
		submitFileBuffer.append(settingsManager.getIdbgenExecutablePath()).append(" \\\n"); // back-slash as line continuation character

		List<String> arguments = getConfGenArguments(confGenJob, confGenGridExecution, confGenSubmissionDetailsDTO);

		// The arguments follow the executable line, which ends in a backslash so the shell reads
		// them as one command.
		addArguments(submitFileBuffer, arguments);

		// The job records only the executable and "slurm" as its native specification, not the
		// full script.
		confGenJob.setCommand(settingsManager.getIdbgenExecutablePath());
		confGenJob.setNativeSpecification("slurm");

		// The try-with-resources closes the writer before sbatch runs, so the script is on disk
		// when SLURM reads it.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(pathUtils.getSlurmSubmitFilePathForJob(confGenJob,
				confGenGridExecution.getFileIdentifier())))) {
			bw.write(submitFileBuffer.toString());
		} catch (IOException e) {
			throw new ClusterExecutorException("Failed to write slurm submit file: " + e.getMessage(), e);
		}

		try {
			return SlurmCommandLineEngine.sbatch(pathUtils.getSlurmSubmitFilePathForJob(confGenJob, confGenGridExecution.getFileIdentifier()));
		} catch (SlurmException e) {
			throw new ClusterExecutorException("Error while submitting SLURM job: " + e.getMessage(), e);
		}
	}

	@Override
	public String submitScreeningJob(ScreeningJob screeningJob, ScreeningGridExecution screeningGridExecution,
			ScreeningSubmissionDetailsDTO screeningSubmissionDetailsDTO) throws ClusterExecutorException {


		StringBuffer submitFileBuffer = new StringBuffer();
		addSLURMPreamble(submitFileBuffer, screeningJob, screeningGridExecution, screeningSubmissionDetailsDTO);

		// append executable path
		submitFileBuffer.append(settingsManager.getIscreenExecutablePath()).append(" \\\n");

		addArguments(submitFileBuffer, getScreeningArguments(screeningJob, screeningGridExecution, screeningSubmissionDetailsDTO));

		// Unlike the conformer path, this also records the core count and the progress and
		// execution modes on the job.
		screeningJob.setNumCores(screeningSubmissionDetailsDTO.getIscreenCores());
		screeningJob.setCommand(settingsManager.getIscreenExecutablePath());
		screeningJob.setNativeSpecification("slurm");
		screeningJob.setProgressMode(ISCREEN_PROGRESS_MODE);
		screeningJob.setExecMode(CMDLINE_EXECUTION_MODE);
		try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(pathUtils.getSlurmSubmitFilePathForJob(screeningJob,
				screeningGridExecution.getFileIdentifier())))) {
			bufferedWriter.write(submitFileBuffer.toString());
		} catch (IOException e) {
			throw new ClusterExecutorException("Failed to write SLURM submit file: " + e.getMessage(), e);
		}

		try {
			return SlurmCommandLineEngine.sbatch(pathUtils.getSlurmSubmitFilePathForJob(screeningJob, screeningGridExecution.getFileIdentifier()));
		} catch (SlurmException e) {
			throw new ClusterExecutorException("Error while submitting SLURM job: " + e.getMessage(), e);
		}
	}

	
	/*
	 * =========================================
	 * Job monitoring:
	 * =========================================
	 */

	@Override
	public String getClusterUsage() throws ClusterExecutorException {

		String partition = settingsManager.getSlurmPartition();		
		// Here a null setting also selects the default partition.
		boolean useDefaultPartition = partition == null || partition.isEmpty();
		
		String usageString;
		try {
			String slurmInfo = SlurmCommandLineEngine.sinfo();
			
			// the default partition has a star next to it:
			// high*     2/4/0/6
			
			String[] lines = slurmInfo.split(System.getProperty("line.separator"));
			String correctPartitionLine = "";
			// With "high*     2/4/0/6" and no partition set, the star matches and "2/4/0/6" is
			// kept; a set partition "high" matches the same line through its starred form.
			for(String line : lines) {
				String[] columns = line.split("\\s+");
				if(useDefaultPartition) {
					if(columns[0].endsWith("*")) {
						correctPartitionLine = columns[1];
						break;
					}
				} else {
					// The name must match whole; the default partition's carries a trailing "*".
					if(columns[0].equals(partition) || columns[0].equals(partition + "*")) {
						correctPartitionLine = columns[1];
						break;
					}
				}
			}
			
			// column 2 is a slash-separated list with the following format:
			// A/I/O/T
			// where
			//    • A is the number of allocated CPUs, 
			//    • I is the number of idle CPUs, 
			//    • O is the number of CPUs that are in some other or unknown state, 
			//    • and T is the total number of CPUs.
			String[] splits = correctPartitionLine.split("/");
			// When no line matched, the empty string splits into one field, so a missing partition
			// is reported here.
			if(splits.length != 4) {
				throw new SlurmException("Could not parse Slurm slot utilization information for partition " + partition);
			}
			
			// total in last place
			usageString = splits[1] + "/" + splits[3];
				
		} catch (SlurmException e) {
			throw new ClusterExecutorException("Failed to gather cluster usage information from Slurm: " + e.getMessage(), e);
		}

		// For 2/4/0/6 the result is "4/6", which is idle CPUs over total CPUs.
		return usageString;
	}

	@Override
	public String getJobProgramStatus(String slurmId) throws ClusterExecutorException {

		String status;
		try {
			// squeue returns a trimmed compact state code such as R or PD, which
			// SlurmConstantUtils maps to the status string.
			String slurmStatusCode = SlurmCommandLineEngine.squeue(slurmId);
			status = SlurmConstantUtils.getStatusStringForSlurmCode(slurmStatusCode);
		} catch (SlurmException e) {
			throw new ClusterExecutorException("Slurm execution engine failed to retrieve job status for ID " 
					+ slurmId + ": " + e.getMessage(), e);
		}
		
		return status;
	}

	@Override
	public void terminateJob(String slurmJobId) throws ClusterExecutorException {

		try {
			SlurmCommandLineEngine.scancel(slurmJobId);
		} catch (SlurmException e) {
			// Only the cause keeps scancel's error text; the message itself names just the job ID.
			throw new ClusterExecutorException("Failed to cancel job with SLURM ID " + slurmJobId, e); 
		}
	}

	@Override
	public String restartGridExecution(Job job, GridExecution gridExecution) throws ClusterExecutorException {
		String slurmId;
		try {
			// The existing script is resubmitted as it is, so settings changed since the first
			// submit do not apply, and SLURM assigns a new ID, which is returned.
			slurmId = SlurmCommandLineEngine.sbatch(pathUtils.getSlurmSubmitFilePathForJob(job, gridExecution.getFileIdentifier()));
		} catch (SlurmException e) {
			throw new ClusterExecutorException("Failed to restart SLURM job: " + e.getMessage(), e);
		}

		return slurmId;
	}
}
