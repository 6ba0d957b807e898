/*
 * Builds a screening job's status report for clients and, while the job is still active, refreshes
 * its stored progress from the cluster scheduler and the per-execution output files.
 * aggregateJobStatus copies stored fields into the DTO, calls parseProgress for running or pending
 * jobs, then adds per-execution entries and the final state for canceled, failed or succeeded
 * jobs. parseProgress asks the scheduler about each GridExecution, reads its counts through
 * populateJobStatusWithCurrentValues, sums them, decides whether the job has ended and saves the
 * ScreeningJob. Counts, error messages and timestamps are written onto the entity and its
 * GridExecution objects, so a call changes state that is then persisted.
 */
package ilib.server.parser;

import ilib.server.api.constants.JobProgramStatusStrings;
import ilib.server.api.dto.JobStatusDTO;
import ilib.server.api.dto.screening.SchedulerExecutionDTO;
import ilib.server.api.dto.screening.ScreeningJobStatusDTO;
import ilib.server.grid.AbstractClusterExecutor;
import ilib.server.grid.ClusterExecutorException;
import ilib.server.persistence.entity.GridExecution;
import ilib.server.persistence.entity.JobStatus;
import ilib.server.persistence.entity.ScreeningJob;
import ilib.server.persistence.service.ScreeningJobService;
import ilib.server.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ScreeningOutputParser extends AbstractJobOutputParser {

	private static final Logger log = LogManager.getLogger(ScreeningOutputParser.class);

	/**
	 * Matches a message line such as "MSG=name (12 hits) ..."; the hit count is later taken from
	 * the text between " (" and the next space.
	 */
	private static final String MSG_LINE_REGEX = "^MSG=\\w*\\s*\\(\\d* hits\\).*";
	@Autowired
	private PathUtils pathUtils;

	/**
	 * Gives the scheduler state of each GridExecution, looked up by its scheduler id.
	 */
	@Autowired
	private AbstractClusterExecutor clusterExecutor;

	/**
	 * Persists the ScreeningJob after parseProgress has written the aggregated counts and status
	 * onto it.
	 */
	@Autowired
	@Qualifier("ScreeningJobService")
	private ScreeningJobService screeningJobService;

	/**
	 * Fills the DTO from the stored job first, then adds live progress and end-state details on
	 * top; the caller's DTO is changed in place rather than a new one returned.
	 */
	public void aggregateJobStatus(final ScreeningJobStatusDTO jobStatusDTO, final ScreeningJob screeningJob) {
		boolean jobDirectoryExists = true;
		File jobDirectory = new File(screeningJob.getDirectory());
		jobDirectoryExists = jobDirectory.exists();
		jobStatusDTO.setTotalAmountCompounds(screeningJob.getTotalNumberCompounds());
		jobStatusDTO.setName(screeningJob.getName());
		jobStatusDTO.setCreated(screeningJob.getCreated());
		jobStatusDTO.setInternadId(screeningJob.getId());
		// Progress is only parsed while the job is running or pending.
		if (screeningJob.isRunningOrPending() && jobDirectoryExists) {
			try {
				// Any failure here, including unchecked ones from parsing numbers, becomes an
				// error message so the rest of the report is still built.
				parseProgress(jobStatusDTO, screeningJob);
			} catch (Exception e) {
				jobStatusDTO.setErrorMessage("Could not parse job progress: " + e.getMessage());
			}
		}
		// Read after parseProgress, so these hold the totals it just wrote back, or the last
		// stored values when no parsing ran.
		jobStatusDTO.setCompoundsScreened(screeningJob.getCurrentCompundsScreened());
		jobStatusDTO.setCurrentHitCount(screeningJob.getCurrentHitCount());
		// If canceled or FINISHED_ERROR, rebuild the scheduler executions from the stored GridExecutions.
		if (screeningJob.isCanceled() || screeningJob.isFinishedError()) {
			jobStatusDTO.setSchedulerIds(null);
			for (GridExecution screeningGridExecution : screeningJob.getGridExecutions()) {
				// A stored progress of at least 100 is reported as "Done", anything lower as
				// "Failed".
				jobStatusDTO.addSchedulerExecution(new SchedulerExecutionDTO(screeningGridExecution.getSchedulerId(),
						(screeningGridExecution.getProgress() >= 100) ? "Done" : "Failed",
						screeningGridExecution.getProgress(), screeningGridExecution.getErrorMessage()));
			}
		} else if (screeningJob.isFinishedSuccess()) {
			jobStatusDTO.setSchedulerIds(null);
			// A successful job reports its full compound total regardless of the summed counts.
			jobStatusDTO.setCompoundsScreened(screeningJob.getTotalNumberCompounds());
			for (GridExecution screeningGridExecution : screeningJob.getGridExecutions()) {
				jobStatusDTO.addSchedulerExecution(new SchedulerExecutionDTO(screeningGridExecution.getSchedulerId(),
						JobProgramStatusStrings.DONE.toString(),
						100, screeningGridExecution.getErrorMessage()));
			}
			jobStatusDTO.setFinished(true);
			jobStatusDTO.setFinishedTimestamp(screeningJob.getFinishedTimestamp());
		}

		// Checked apart from the branch above so the state and message are set even when the job
		// has no executions.
		if (screeningJob.isCanceled()) {
			jobStatusDTO.setJobState(JobStatusDTO.JobState.FINISHED_CANCELED);
			jobStatusDTO.addErrorMessage("Job canceled on purpose.");
		}

		if (screeningJob.isFinishedError()) {
			jobStatusDTO.setJobState(JobStatusDTO.JobState.FINISHED_ERROR);
			jobStatusDTO.addErrorMessage(screeningJob.getErrorMessage());
		}

		if (!jobDirectoryExists) {
			jobStatusDTO.addErrorMessage("The directory corresponding to the requested job does not exist");
		}
	}

	/*
	 * Get the status for each of the GridExecutions, aggregates and updates the ScreeningJob ones. Updates in the
	 * database! BE CAREFUL
	 */
	private void parseProgress(final ScreeningJobStatusDTO jobStatusDTO, final ScreeningJob screeningJob) {
		// Each execution adds one entry to jobStatusList and one scheduler DTO, except those
		// without a scheduler id, which are skipped after recording an error.
		List<GridExecution> screeningGridExecutions = screeningJob.getGridExecutions();
		ArrayList<ScreeningJobStatusDTO> jobStatusList = new ArrayList<>();
		boolean stillRunningOrPending = false;
		for (GridExecution screeningGridExecution : screeningGridExecutions) {
			ScreeningJobStatusDTO jobStatusToAdd = new ScreeningJobStatusDTO();
			String status = "not available";
			if (screeningGridExecution.getSchedulerId() == null) {
				screeningGridExecution.setErrorMessage("The requested job was never actually submitted to the underlying " +
					"scheduling system. (" + screeningGridExecution.getFileIdentifier() + "), ");
				continue;
			}
			try {
				// If the query throws, status stays "not available" and falls into the default
				// branch below, so the execution is judged from its output files as if it had
				// ended.
				status = clusterExecutor.getJobProgramStatus(screeningGridExecution.getSchedulerId().toString());
			} catch (ClusterExecutorException e) {
				log.warn(e.getMessage());
			}
			switch (status) {
			case "Running":
				stillRunningOrPending = true;
				populateJobStatusWithCurrentValues(jobStatusToAdd, screeningJob, screeningGridExecution);
				break;
			// A queued execution adds an entry with the DTO's default counts and keeps the job
			// open.
			case "Queued and Active":
				stillRunningOrPending = true;
				break;
			case "Done":
			case "Failed":
			case "Undetermined":
			default:
				populateJobStatusWithCurrentValues(jobStatusToAdd, screeningJob, screeningGridExecution);
				// The scheduler's own verdict is replaced: an ended execution counts as "Done"
				// only if its screened compounds reach its job size, e.g. 800 of 1000 gives
				// "Failed".
				if (jobStatusToAdd.getCompoundsScreened() < screeningGridExecution.getJobSize()) {
					status = "Failed";
				} else {
					status = "Done";
				}
				if (!screeningJob.isCanceled()) {
					if (jobStatusToAdd.getCompoundsScreened() < screeningGridExecution.getJobSize()
							&& screeningGridExecution.getErrorMessage() == null) {
						// Only written once, so later parses do not overwrite it.
						screeningGridExecution.setErrorMessage(jobStatusToAdd.getErrorMessage()
							+ "Less compounds screened than total "
							+ jobStatusToAdd.getCompoundsScreened() + " vs "
							+ screeningGridExecution.getJobSize() + " (" + screeningGridExecution.getFileIdentifier()
							+ "), ");
					}
					File summaryFile = new File(pathUtils
							.getNonErrorLogOutputFileForId(screeningJob, screeningGridExecution.getFileIdentifier()));
					// Keeps the latest modification time among the summary files of ended
					// executions as the job's finish time.
					if (screeningJob.getFinishedTimestamp() == null
							|| screeningJob.getFinishedTimestamp().getTime() < summaryFile.lastModified()) {
						screeningJob.setFinishedTimestamp(new Date(summaryFile.lastModified()));
					}
				}
				break;
			}
			// Integer percentage with truncation, e.g. 333 of 1000 compounds gives 33.
			int progress = (int) ((double) jobStatusToAdd.getCompoundsScreened() / (double) screeningGridExecution
					.getJobSize() * 100);
			screeningGridExecution.setProgress(progress);
			jobStatusList.add(jobStatusToAdd);
			SchedulerExecutionDTO schedulerExecutionDTO = new SchedulerExecutionDTO(
					screeningGridExecution.getSchedulerId(), status,
					progress, screeningGridExecution.getErrorMessage());
			jobStatusDTO.addSchedulerExecution(schedulerExecutionDTO);
		}
		// Sums screened compounds and hits of all collected entries onto the caller's DTO,
		// starting from whatever values it already holds.
		for (ScreeningJobStatusDTO jobStatusToConsider : jobStatusList) {
			jobStatusDTO.setCompoundsScreened(
					jobStatusDTO.getCompoundsScreened() + jobStatusToConsider.getCompoundsScreened());
			jobStatusDTO.setCurrentHitCount(
					jobStatusDTO.getCurrentHitCount() + jobStatusToConsider.getCurrentHitCount());
			if (!screeningJob.isCanceled()) {
				jobStatusDTO.setErrorMessage(jobStatusDTO.getErrorMessage() + jobStatusToConsider.getErrorMessage());
			}
		}
		// Set back results in DB after update.
		screeningJob.setCurrentHitCount(jobStatusDTO.getCurrentHitCount());
		screeningJob.setCurrentCompundsScreened(jobStatusDTO.getCompoundsScreened());
		// Nothing left running or pending: settle the final job status.
		if (!stillRunningOrPending) {
			// Compares the summed count with the job total, e.g. 999 of 1000 screened makes the
			// job FINISHED_ERROR with a message built from the executions.
			if (jobStatusDTO.getCompoundsScreened() >= screeningJob.getTotalNumberCompounds()) {
				screeningJob.setJobStatus(JobStatus.FINISHED_SUCCESS);
			} else {
				screeningJob.setJobStatus(JobStatus.FINISHED_ERROR);
				screeningJob
						.setErrorMessage(constructErrorMessageFromGridExecutions(screeningJob.getGridExecutions()));
			}
		}
		// Saved on every call, whether or not the job has ended.
		screeningJobService.saveScreeningJob(screeningJob);
	}

	/**
	 * Uses Apache's Commons IO class ReversedLinesFileReader so that only the last lines are read instead of the
	 * whole file. The multiple calls to reader#readline() are taken care by Apache's code.
	 */
	private ScreeningJobStatusDTO populateJobStatusWithCurrentValues(final ScreeningJobStatusDTO jobStatusDTO,
			final ScreeningJob screeningJob, final GridExecution screeningGridExecution) {
		// The DTO counts stay untouched when the file is missing or an error line is found, so the
		// execution then contributes the DTO's default values.
		File progressAndErrorFile = new File(pathUtils.getErrorAndProgressOutputFileForId(screeningJob,
				screeningGridExecution.getFileIdentifier()));
		if (!progressAndErrorFile.exists()) {
			screeningGridExecution.setErrorMessage("The progress file corresponding to the requested job does not exist."
				+ " It may simply not have been created yet. Try again later. (" + screeningGridExecution
					.getFileIdentifier() + "), ");
		} else {
			String valLine = "";
			String msgLine = "";
			boolean foundValidValLine = false;
			boolean foundValidMsgLine = false;
			try (ReversedLinesFileReader reader = new ReversedLinesFileReader(progressAndErrorFile,
					Charset.defaultCharset())) {
				// Lines arrive from the end of the file, so the first ERROR or SEVERE ERROR line
				// met is the newest one and ends the scan.
				String currLine = reader.readLine();
				while (currLine != null) {
					if (currLine.startsWith("ERROR") || currLine.startsWith("SEVERE ERROR")) {
						screeningGridExecution.setErrorMessage(currLine);
						return jobStatusDTO;
					}
					if (currLine.matches(MSG_LINE_REGEX)) {
						msgLine = currLine;
						foundValidMsgLine = true;
					}
					if (currLine.matches(VAL_LINE_REGEX)) {
						valLine = currLine;
						foundValidValLine = true;
					}
					// Stops as soon as both kinds of line have been seen, so older output is not
					// read.
					if (foundValidMsgLine && foundValidValLine) {
						break;
					}
					currLine = reader.readLine();
				}
			} catch (IOException e) {
				log.error("Error reading progress file for screening job:", e);
				screeningGridExecution.setErrorMessage(
						"Could not parse progress file (Scheduler execution folder: "
								+ screeningGridExecution.getFileIdentifier() + ")");
			}
			// VAL counts every compound twice, so it is halved.
			if (foundValidValLine) {
				// Takes the text after the first "=" as the count; a value of 500 gives 250
				// compounds after halving.
				int val = Integer.parseInt(valLine.split("=")[1]);
				jobStatusDTO.setCompoundsScreened(val / 2);
			}
			if (foundValidMsgLine) {
				// For "MSG=name (12 hits) ..." the part after " (" is "12 hits) ...", whose first
				// word, 12, becomes the hit count.
				int hitCount = Integer.parseInt(msgLine.split(" \\(")[1].split(" ")[0]);
				jobStatusDTO.setCurrentHitCount(hitCount);
			}
		}
		return jobStatusDTO;
	}

	/**
	 * Updates the job progress for a single job, persisting the new results on the database. WARNING: Update the
	 * ScreeningJob in the database!.
	 */
	public void updateScreeningJob(ScreeningJob screeningJob) {
		// The DTO is thrown away; the call is made for the database update that parseProgress
		// performs on running or pending jobs whose directory exists.
		aggregateJobStatus(new ScreeningJobStatusDTO(), screeningJob);
	}

}
