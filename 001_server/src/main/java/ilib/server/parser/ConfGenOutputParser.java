package ilib.server.parser;

import ilib.server.AsyncTaskHandler;
import ilib.server.api.constants.JobProgramStatusStrings;
import ilib.server.api.dto.JobStatusDTO;
import ilib.server.api.dto.confgen.ConfGenJobStatusDTO;
import ilib.server.api.dto.confgen.ConfGenStatisticsDTO;
import ilib.server.api.dto.screening.SchedulerExecutionDTO;
import ilib.server.grid.AbstractClusterExecutor;
import ilib.server.grid.ClusterExecutorException;
import ilib.server.persistence.entity.ConfgenJob;
import ilib.server.persistence.entity.GridExecution;
import ilib.server.persistence.entity.JobStatus;
import ilib.server.persistence.service.ConfgenJobService;
import ilib.server.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Component
public class ConfGenOutputParser extends AbstractJobOutputParser {

    private static final String MSG_LINE_REGEX = "MSG=.+";

    private static final Logger log = LogManager.getLogger(ConfGenOutputParser.class);

    @Autowired
    private ConfgenJobService confgenJobService;
    @Autowired
    private AbstractClusterExecutor clusterExecutor;
    @Autowired
    private PathUtils pathUtils;
    @Autowired
    private AsyncTaskHandler asyncTaskHandler;


    /**
     * Scans the progress file from its end, so the most recent lines come first. Returns 0 for an
     * ERROR line, which parseProgress then treats as a failed execution. Otherwise the percent
     * found is added to the DTO's running sum.
     */
    private int addExecutionInformation(ConfGenJobStatusDTO confgenJobStatusDTO,
                                        ConfgenJob confgenJob, GridExecution confgenGridExecution) {
        String progressAndErrorFileName = pathUtils.getErrorAndProgressOutputFileForId(confgenJob,
                confgenGridExecution.getFileIdentifier());
        File progressAndErrorFile = new File(progressAndErrorFileName);
        String valLine = "";
        String msgLine = "";
        boolean foundValidValLine = false;
        boolean foundValidMsgLine = false;
        try (ReversedLinesFileReader reader = new ReversedLinesFileReader(progressAndErrorFile, Charset.defaultCharset())) {
            for (String currLine = reader.readLine(); currLine != null; currLine = reader.readLine()) {
                // An ERROR line seen before both MSG and VAL lines ends the scan and stores that
                // line as the execution's error.
                if (currLine.startsWith("ERROR")) {
                    confgenGridExecution.setErrorMessage(currLine);
                    return 0;
                }
                // Until both kinds have been seen, an older matching line replaces the one kept so
                // far.
                if (currLine.matches(MSG_LINE_REGEX)) {
                    msgLine = currLine;
                    foundValidMsgLine = true;
                }
                if (currLine.matches(VAL_LINE_REGEX)) {
                    valLine = currLine;
                    foundValidValLine = true;
                }
                if (foundValidMsgLine && foundValidValLine) {
                    break;
                }
            }
        } catch (IOException e) {
            // On a read error, only values found before the failure are used; with none found the
            // progress stays 0.
            confgenGridExecution.setErrorMessage("Could not parse progress file (Scheduler execution folder: " +
                    confgenGridExecution.getFileIdentifier() + ")");
        }

        int progressPercent = 0;
        // 100% is only reported once results are being collected, otherwise at most 99%
        if (foundValidMsgLine && foundValidValLine && msgLine.split("=")[1].startsWith("Collecting Results")) {
            // The percent is the third '=' field, so "VAL=3=40" gives 40.
            progressPercent = Integer.parseInt(valLine.split("=")[2]);
            if (progressPercent >= 100) {
                progressPercent = 100;
            } else {
                progressPercent = 99;
            }
        } else if (foundValidValLine) {
            // Outside the "Collecting Results" phase, at most 99 is reported.
            progressPercent = Integer.parseInt(valLine.split("=")[2]);
            if (progressPercent >= 100) {
                progressPercent = 99;
            }
        }

        // This is a sum over executions; parseProgress divides it by the execution count. For
        // example, 100 and 50 give 150, which becomes 75.
        confgenJobStatusDTO.setProgressPercent(confgenJobStatusDTO.getProgressPercent() + progressPercent);
        return progressPercent;
    }

    public ConfGenJobStatusDTO createCurrentConfgenJobStatusDTO(ConfgenJob confgenJob) {
        boolean jobDirectoryExists = true; //job directory should exist
        File jobDirectory = new File(confgenJob.getDirectory());
        jobDirectoryExists = jobDirectory.exists();

        //Build jobStatusDTO ...
        ConfGenJobStatusDTO confgenJobStatusDTO = new ConfGenJobStatusDTO();
        confgenJobStatusDTO.setName(confgenJob.getName());
        confgenJobStatusDTO.setCreated(confgenJob.getCreated());
        confgenJobStatusDTO.setInternadId(confgenJob.getId());

        // Progress is parsed only for live jobs whose directory is present. A parse failure still
        // returns the DTO, with the error attached.
        if (confgenJob.isRunningOrPending() && jobDirectoryExists) {
            try {
                parseProgress(confgenJobStatusDTO, confgenJob);
            } catch (Exception e) {
                confgenJobStatusDTO.setErrorMessage("Could not parse job progress: " + e.getMessage());
            }
        }
        // Replaces the summed value with the job's stored progress, which parseProgress has just
        // saved.
        confgenJobStatusDTO.setProgressPercent(confgenJob.getProgressPercent());

        // sets the JobStatus of the jobStatusDTO...
        if (confgenJob.isCanceled() || confgenJob.isFinishedError()) {
            // parseProgress may have already added executions and may have switched the job to
            // FINISHED_ERROR. The list is rebuilt from the stored executions to avoid duplicates.
            confgenJobStatusDTO.setSchedulerExecutions(null);
            for (GridExecution confGenGridExecution : confgenJob.getGridExecutions()) {
                confgenJobStatusDTO.addSchedulerExecution(new SchedulerExecutionDTO(confGenGridExecution.getSchedulerId(),
                        confGenGridExecution.getProgress() >= 100 ? "Done" : "Failed",
                        confGenGridExecution.getProgress(),
                        confGenGridExecution.getErrorMessage()));
            }
        } else if (confgenJob.isFinishedSuccess() || confgenJob.getJobStatus().equals(JobStatus.POST_PROCESSING)) {
            confgenJobStatusDTO.setSchedulerExecutions(null);
            for (GridExecution confGenGridExecution : confgenJob.getGridExecutions()) {
                confgenJobStatusDTO.addSchedulerExecution(new SchedulerExecutionDTO(confGenGridExecution.getSchedulerId(),
                        JobProgramStatusStrings.DONE.toString(),
                        100,
                        confGenGridExecution.getErrorMessage()));
            }

            // Post-processing is reported as unfinished at 99%, so only a fully finished job shows
            // 100.
            if (confgenJob.getJobStatus().equals(JobStatus.POST_PROCESSING)){
                confgenJobStatusDTO.setFinished(false);
                confgenJobStatusDTO.setProgressPercent(99);
            } else {
                confgenJobStatusDTO.setFinished(true);
                confgenJobStatusDTO.setProgressPercent(100);
                confgenJobStatusDTO.setFinishedTimestamp(confgenJob.getFinishedTimestamp());

                ConfGenStatisticsDTO confGenStatisticsDTO = new ConfGenStatisticsDTO();
                confGenStatisticsDTO.setConfGenFailed(confgenJob.getConfGenStatistics().getConfGenFailed());
                confGenStatisticsDTO.setDroppedEntries(confgenJob.getConfGenStatistics().getDroppedEntries());
                confGenStatisticsDTO.setExecutionTime(confgenJob.getConfGenStatistics().getExecutionTime());
                confGenStatisticsDTO.setImportFailed(confgenJob.getConfGenStatistics().getImportFailed());
                confGenStatisticsDTO.setInsertedEntries(confgenJob.getConfGenStatistics().getInsertedEntries());
                confGenStatisticsDTO.setRemovedDuplicates(confgenJob.getConfGenStatistics().getRemovedDuplicates());
                confGenStatisticsDTO.setRetainedEntries(confgenJob.getConfGenStatistics().getRetainedEntries());
                confGenStatisticsDTO.setUpdatedEntries(confgenJob.getConfGenStatistics().getUpdatedEntries());

                confgenJobStatusDTO.setConfGenStatisticsDTO(confGenStatisticsDTO);
            }
        }
        // jobStatus might be set in parseProgress()
        if (confgenJob.isCanceled()) {
            confgenJobStatusDTO.setJobState(JobStatusDTO.JobState.FINISHED_CANCELED);
            confgenJobStatusDTO.addErrorMessage("Job canceled on purpose.");
        }
        if (confgenJob.isFinishedError()) {
            confgenJobStatusDTO.setJobState(JobStatusDTO.JobState.FINISHED_ERROR);
            confgenJobStatusDTO.addErrorMessage(confgenJob.getErrorMessage());
        }
        if (!jobDirectoryExists) {
            confgenJobStatusDTO.addErrorMessage("The directory corresponding to the requested job does not exist");
        }
        return confgenJobStatusDTO;
    }

    private void parseProgress(ConfGenJobStatusDTO confgenJobStatusDTO, ConfgenJob confGenJob) {
        List<GridExecution> confgenGridExecutions = confGenJob.getGridExecutions();
        if (confgenGridExecutions == null || confgenGridExecutions.size() == 0) {
            return;
        }
        boolean stillRunningOrPending = false;
        for (GridExecution confGenGridExecution : confgenGridExecutions) {
            // This value is kept when the executor throws, so the execution falls through to the
            // default branch and is judged by its progress file.
            String status = "not available";
            // Such an execution adds nothing to the sum; the later executions are still polled, and
            // once none runs, the job ends as FINISHED_ERROR.
            if (confGenGridExecution.getSchedulerId() == null) {
                confGenGridExecution.setErrorMessage("The requested job was never actually submitted to the underlying scheduling system. (" +
                        confGenGridExecution.getFileIdentifier() + "), ");
                continue;
            }
            try {
                status = clusterExecutor.getJobProgramStatus(confGenGridExecution.getSchedulerId().toString());
            } catch (ClusterExecutorException e) {
                log.warn(e.getMessage());
            }

            int currentSchedulerExecutionProgress = 0;
            // Every status except "Running" and "Queued and Active" counts as ended. Such an
            // execution is "Done" only at 100%.
            switch (status) {
                case "Failed":
                case "Done":
                case "Undetermined":
                default:
                    currentSchedulerExecutionProgress = addExecutionInformation(confgenJobStatusDTO, confGenJob, confGenGridExecution);
                    //check for error
                    if (currentSchedulerExecutionProgress < 100) {
                        status = "Failed";
                    } else {
                        status = "Done";
                    }

                    // Set the Confgen job's finished timestamp...
                    if (!confGenJob.isCanceled()) {
                        File summaryFile = new File(pathUtils.getNonErrorLogOutputFileForId(confGenJob,
                                confGenGridExecution.getFileIdentifier()));
                        // Keeps the latest modification time over all summary files, so the
                        // timestamp only moves forward. A missing file reports 0 and never
                        // replaces a set timestamp.
                        if (confGenJob.getFinishedTimestamp() == null || confGenJob.getFinishedTimestamp().getTime() < summaryFile.lastModified()) {
                            confGenJob.setFinishedTimestamp(new Date(summaryFile.lastModified()));
                        }
                    }
                    break;
                case "Running":
                    stillRunningOrPending = true;
                    currentSchedulerExecutionProgress = addExecutionInformation(confgenJobStatusDTO, confGenJob, confGenGridExecution);
                    break;
                // A queued execution contributes 0 to the average.
                case "Queued and Active":
                    stillRunningOrPending = true;
                    break;
            }

            SchedulerExecutionDTO schedulerExecutionDTO = new SchedulerExecutionDTO(confGenGridExecution.getSchedulerId(),
                    status, currentSchedulerExecutionProgress, confGenGridExecution.getErrorMessage());
            confgenJobStatusDTO.addSchedulerExecution(schedulerExecutionDTO);
            confGenGridExecution.setProgress(currentSchedulerExecutionProgress);
        }
        // Integer average over all executions, including any never submitted. For example, 199
        // over 2 gives 99.
        confgenJobStatusDTO.setProgressPercent(confgenJobStatusDTO.getProgressPercent() / confgenGridExecutions.size());

        // check for postProcessing
        if (!stillRunningOrPending && confgenJobStatusDTO.getProgressPercent() >= 100 && confGenJob.isRunningOrPending()) {
            confGenJob.setJobStatus(JobStatus.POST_PROCESSING);
            confgenJobService.saveConfgenJob(confGenJob);
            startPostProcessing(confGenJob.getId());
        } else if (!stillRunningOrPending) {
            confGenJob.setJobStatus(JobStatus.FINISHED_ERROR);
            confGenJob.setErrorMessage(constructErrorMessageFromGridExecutions(confGenJob.getGridExecutions()));
        } else if (confgenJobStatusDTO.getProgressPercent() >= 100) {
            // 100% only after job has finished
            confgenJobStatusDTO.setProgressPercent(99);
        }
        // The stored percent is what createCurrentConfgenJobStatusDTO later reports.
        confGenJob.setProgressPercent(confgenJobStatusDTO.getProgressPercent());
        confgenJobService.saveConfgenJob(confGenJob);
    }

    /**
     * Starts the post-processing once POST_PROCESSING is committed, so that it reads that status:
     * at once when no transaction runs (a request), after the commit inside one (the scheduled
     * update).
     */
    private void startPostProcessing(Long confGenJobId) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCommit() {
                    asyncTaskHandler.finishConfGenJob(confGenJobId);
                }
            });
        } else {
            asyncTaskHandler.finishConfGenJob(confGenJobId);
        }
    }

    /**
     * Updates the job status of a given confgenJob.
     * @param confGenJob The confgen job to update the status.
     */
    public void updateConfGenJob(ConfgenJob confGenJob) {
        // The DTO only serves as an accumulator and is discarded; the job entity is updated and
        // saved.
        parseProgress(new ConfGenJobStatusDTO(), confGenJob);
    }

}
