/*
 * Exposes REST endpoints under /jobs/screening for submitting screening jobs and for restarting,
 * cancelling, deleting, inspecting and downloading them. Submission saves the job row first to
 * obtain its id, names a job directory after that id and stores the uploaded pharmacophores there.
 * It then resolves each requested database by hash through ldbMonitor, records one usage row per
 * database and submits one or more grid executions to clusterExecutor, saving each with the
 * scheduler id it gets back. When an error path in submission throws, it first deletes the job row
 * and the usage rows saved so far. The status, session and listing endpoints all fill their DTOs
 * through screeningOutputParser.aggregateJobStatus and then add settings and database data read
 * from the stored job.
 */
package ilib.server.controller.jobs.screening;

import ilib.server.SettingsManager;
import ilib.server.api.constants.JobProgramStatusStrings;
import ilib.server.api.dto.JobStatusDTO;
import ilib.server.api.dto.screening.ScreeningDatabasePropertiesDTO;
import ilib.server.api.dto.screening.ScreeningJobSessionDTO;
import ilib.server.api.dto.screening.ScreeningJobStatusDTO;
import ilib.server.api.dto.screening.ScreeningRequestDTO;
import ilib.server.api.dto.screening.ScreeningSettingsDTO;
import ilib.server.api.dto.screening.ScreeningSubmissionDetailsDTO;
import ilib.server.databases.LdbMonitor;
import ilib.server.grid.AbstractClusterExecutor;
import ilib.server.grid.ClusterExecutorException;
import ilib.server.logging.LogExecution;
import ilib.server.parser.ScreeningOutputParser;
import ilib.server.persistence.entity.GridExecution;
import ilib.server.persistence.entity.Job;
import ilib.server.persistence.entity.JobStatus;
import ilib.server.persistence.entity.ScreeningDatabase;
import ilib.server.persistence.entity.ScreeningGridExecution;
import ilib.server.persistence.entity.ScreeningJob;
import ilib.server.persistence.entity.ScreeningJobDatabaseUsage;
import ilib.server.persistence.entity.ScreeningJobDatabaseUsageId;
import ilib.server.persistence.entity.User;
import ilib.server.persistence.service.ScreeningDatabaseService;
import ilib.server.persistence.service.ScreeningGridExecutionService;
import ilib.server.persistence.service.ScreeningJobDatabaseUsageService;
import ilib.server.persistence.service.ScreeningJobService;
import ilib.server.persistence.service.UserService;
import ilib.server.utils.ApiException;
import ilib.server.utils.CommandLineUtils;
import ilib.server.utils.LibsizeException;
import ilib.server.utils.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/jobs/screening")
public class ScreeningController {

    private static final Logger log = LogManager.getLogger(ScreeningController.class);
    /**
     * Runs the command-line library-size query that gives a new database its molecule count during
     * submission.
     */
    @Autowired
    CommandLineUtils commandLineUtils;

    @Autowired
    private PathUtils pathUtils;

    @Autowired
    private ScreeningOutputParser screeningOutputParser;

    /**
     * The qualifier selects the bean registered under the name "ScreeningJobService".
     */
    @Autowired
    @Qualifier(value = "ScreeningJobService")
    private ScreeningJobService screeningJobService;

    @Autowired
    @Qualifier(value = "UserService")
    private UserService userService;

    /**
     * Submits, restarts, terminates and queries the status of the scheduler jobs behind each grid
     * execution.
     */
    @Autowired
    private AbstractClusterExecutor clusterExecutor;

    @Autowired
    private ScreeningDatabaseService screeningDatabaseService;

    @Autowired
    private ScreeningGridExecutionService screeningGridExecutionService;

    @Autowired
    private ScreeningJobDatabaseUsageService screeningJobDatabaseUsageService;

    /**
     * Maps a database content hash to the directory the database currently lives in; submission
     * reads this map and can force a hard refresh of it.
     */
    @Autowired
    private LdbMonitor ldbMonitor;

    /**
     * Supplies the server defaults returned by getScreeningSubmissionDetails.
     */
    @Autowired
    private SettingsManager settingsManager;

    @LogExecution
    @RequestMapping(value = "/{schedulerId}/restart", method = RequestMethod.POST)
    @ResponseBody
    public  ResponseEntity<String> restartSubJob(@PathVariable(value = "schedulerId") String schedulerId) throws IOException, ApiException {

        // The path value is the scheduler id the execution currently holds; Long.parseLong throws
        // NumberFormatException for a non-numeric value.
        final ScreeningGridExecution screeningGridExecution = screeningGridExecutionService.findBySchedulerID(Long.parseLong(schedulerId));
        final Job parentJob = screeningGridExecution.getJob();

        // Restarting the job => Job status is set to "running or pending" and error messages and errors are removed.
        parentJob.setJobStatus(JobStatus.RUNNING_OR_PENDING);
        // Only this execution's hitlist, error/progress and log files are removed, each located by
        // its file identifier, so the rerun cannot mix old and new output while the other chunks'
        // files stay as they are.
        Files.deleteIfExists(Paths.get(pathUtils.getHitlistFilePathForId(parentJob, screeningGridExecution.getFileIdentifier())));
        Files.deleteIfExists(Paths.get(pathUtils.getErrorAndProgressOutputFileForId(parentJob, screeningGridExecution.getFileIdentifier())));
        Files.deleteIfExists(Paths.get(pathUtils.getNonErrorLogOutputFileForId(parentJob, screeningGridExecution.getFileIdentifier())));
        screeningGridExecution.setErrorMessage(null);

        String newSchedulerId = "";

        try {
            // The restart returns a new scheduler id, and a scheduler failure is turned into an
            // ApiException before anything is saved.
            newSchedulerId = clusterExecutor.restartGridExecution(screeningGridExecution.getJob(), screeningGridExecution);
        } catch (ClusterExecutorException clusterExecutorException) {
            throw new ApiException("Failed to submit iscreen job to the underlying scheduler: "
                    + clusterExecutorException.getMessage());
        }
        // Replacing the stored id means a later restart must use the new id, because
        // findBySchedulerID no longer matches the old one.
        screeningGridExecution.setSchedulerId(newSchedulerId);
        screeningGridExecutionService.saveScreeningGridExecution(screeningGridExecution);
        return new ResponseEntity<String>(newSchedulerId, HttpStatus.OK);
    }

    @LogExecution
    @RequestMapping(value = "", method = RequestMethod.POST, consumes = "multipart/form-data")
    @ResponseBody
    public ResponseEntity<String> screening(@RequestPart("screeningRequestDTO") @Valid ScreeningRequestDTO screeningRequestDTO,
            @RequestParam("file") MultipartFile pharmacophores) throws IOException, ApiException {

        //Jobsplitting stuff
        if (screeningRequestDTO.getScreeningSubmissionDetailsDTO().getMaxChunkSize() < 100 && screeningRequestDTO.getScreeningSubmissionDetailsDTO().getMaxChunkSize() != 0) {
            // A value of 0 turns job splitting off; any other value below 100, including a
            // negative one, is rejected here. For example, 50 fails, while 0 and 100 pass.
            throw new ApiException("Please provide a maximum chunk size of more than 100 molecules.");
        }

        // A user who does not exist yet is created on their first submission, keyed only by name.
        User user = userService.findByName(screeningRequestDTO.getUsername());
        if (user == null) {
            user = new User();
            user.setName(screeningRequestDTO.getUsername());
            userService.saveUser(user);
        }

        // Creating new job
        ScreeningJob screeningJob = new ScreeningJob();
        screeningJob.setUser(user);
        screeningJob.setDirectory("");
        // The first save only serves to generate the id, which the directory name and the job name
        // built later both depend on.
        screeningJob = screeningJobService.saveScreeningJob(screeningJob);

        // In order to save the hitlist file we need to create a new directory with the same name as the jobId for each new job
        File jobDirectory = new File(pathUtils.getJobDirectoryPathForId(screeningJob.getId()));
        // The directory path is derived from the new id, so an existing folder means leftover data
        // for that id; the fresh row is deleted before the request fails.
        if (jobDirectory.exists()) {
            screeningJobService.deleteScreeningJob(screeningJob.getId());
            throw new ApiException("Failed - Directory '" + jobDirectory.getName()
                    + "' for new job already exists. This is a problem that has to be fixed server-side e.g. by deleting the "
                    + "directory. However, the root cause for why the directory "
                    + "naming convention did not cause the server to find a new directory name should be examined.");
        }
        jobDirectory.mkdirs();

        // saving the directory into the job table of the data base
        screeningJob.setDirectory(jobDirectory.getAbsolutePath());
        // The second save stores the directory's absolute path, which later endpoints read back
        // through getDirectory.
        screeningJob = screeningJobService.saveScreeningJob(screeningJob);

        // Updates to this location need to be done whenever the directory structure changes e.g. because
        // to properly reference the pharmacophores file when running iscreen.
        try {
            // An empty upload is thrown inside the try so that the catch below handles it with the
            // same cleanup as a failed copy.
            if (pharmacophores.isEmpty()) {
                throw new Exception("Failed to store empty file " + pharmacophores.getOriginalFilename());
            }
            // TODO perform all the directory names through a unified method from pathUtils
            try (InputStream pharmacophoreInputStream = pharmacophores.getInputStream()) {
                // The upload is always stored as pharmacophores.pmz in the job directory;
                // downloadPharmacophores reads it back through pathUtils, so both paths must keep
                // pointing at the same file.
                Files.copy(pharmacophoreInputStream,
                        Paths.get(jobDirectory + "/" + "pharmacophores.pmz"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // Unlike the database errors further down, this failure also removes the job
            // directory, because nothing else has been written for the job yet.
            e.printStackTrace();
            // the job has no pharmacophores to screen with: its row and folder go
            screeningJobService.deleteScreeningJob(screeningJob.getId());
            FileUtils.deleteQuietly(jobDirectory);
            throw new ApiException("Failed - " + e.getMessage());
        }

        // Holds exactly the usage rows saved so far, so each error path below can delete those
        // rows and no others.
        ArrayList<ScreeningJobDatabaseUsage> screeningJobDatabaseUsages = new ArrayList<>();

        // The monitor is fully rescanned only when at least one requested hash is unknown, so a
        // request that names only known databases skips the rescan.
        if (!allDatabasesAvailable(screeningRequestDTO)) {
            try {
                ldbMonitor.hardRefresh();
            } catch (NoSuchAlgorithmException e) {
                throw new ApiException(e.getMessage());
            }
        }

        // Missing databases are collected, not failed on at once, so the error names all of them
        // as a comma-terminated list such as "A,B,".
        boolean databaseMissing = false;
        String missingDatabases = "";
        for (ScreeningDatabasePropertiesDTO screeningDatabasePropertiesDTO : screeningRequestDTO.getScreeningDatabasePropertiesDTOs()) {
            String ldbPath = ldbMonitor.getHashToDirectoryMap().get(screeningDatabasePropertiesDTO.getHash());

            if (ldbPath == null) {
                databaseMissing = true;
                missingDatabases = missingDatabases + screeningDatabasePropertiesDTO.getName() + ",";
            } else {

                // A database already known by its hash is reused; otherwise a new entity is
                // created that needs the library size computed once.
                ScreeningDatabase screeningDatabase = screeningDatabaseService.findByHash(screeningDatabasePropertiesDTO.getHash());

                if (screeningDatabase == null) {
                    int libSize = 0;
                    try {
                        // If the size query fails, the usage rows saved for earlier databases and
                        // the job row are deleted before the error is raised.
                        libSize = commandLineUtils.libSize(ldbPath);
                    } catch (LibsizeException e) {
                        for (ScreeningJobDatabaseUsage databaseUsage : screeningJobDatabaseUsages) {
                            screeningJobDatabaseUsageService.deleteScreeningJobDatabaseUsage(databaseUsage.getPk());
                        }
                        screeningJobService.deleteScreeningJob(screeningJob.getId());
                        throw new ApiException("Failed - Could not determine library size for database: " + screeningDatabasePropertiesDTO.getName() + ". " + e.getMessage());
                    }
                    screeningDatabase = new ScreeningDatabase(ldbPath, screeningDatabasePropertiesDTO.getFlag(),
                            screeningDatabasePropertiesDTO.getHash(), screeningDatabasePropertiesDTO.getName(), libSize);
                    screeningDatabaseService.saveScreeningDatabase(screeningDatabase);
                } else {
                    // For a known database, the path is refreshed to wherever the monitor
                    // currently finds that hash, so the executions built below use its present
                    // location.
                    screeningDatabase.setAbsolutePath(ldbMonitor.getHashToDirectoryMap().get(screeningDatabasePropertiesDTO.getHash()));
                }

                ScreeningJobDatabaseUsage screeningJobDatabaseUsage = new ScreeningJobDatabaseUsage(screeningDatabasePropertiesDTO.getFlag(),
                        new ScreeningJobDatabaseUsageId(screeningDatabase, screeningJob));


                // Listing the same database twice resolves to the same database and job pair, so
                // the second entry finds the usage saved by the first and the whole job is rolled
                // back.
                if (screeningJobDatabaseUsageService.findByID(
                        new ScreeningJobDatabaseUsageId(screeningDatabase, screeningJob)) != null) {
                    // Delete this job as a database was submitted twice.
                    for (ScreeningJobDatabaseUsage databaseUsage : screeningJobDatabaseUsages) {
                        screeningJobDatabaseUsageService.deleteScreeningJobDatabaseUsage(databaseUsage.getPk());
                    }
                    screeningJobService.deleteScreeningJob(screeningJob.getId());
                    throw new ApiException("Duplicate database! Please use each database only once per " +
                            "screening experiment to avoid wasting computational resources.");
                }

                // Each usage is saved right away, which is what lets the duplicate check above
                // catch a repeat later in the same request.
                screeningJobDatabaseUsageService.saveScreeningJobDatabaseUsage(screeningJobDatabaseUsage);
                screeningJobDatabaseUsages.add(screeningJobDatabaseUsage);
            }
        }

        // Catching errors regarding the databases specified in the screeningRequestDTO.
        if (databaseMissing) {
            // Usages saved for the databases that were found are rolled back as well, so no
            // partial job survives.
            for (ScreeningJobDatabaseUsage databaseUsage : screeningJobDatabaseUsages) {
                screeningJobDatabaseUsageService.deleteScreeningJobDatabaseUsage(databaseUsage.getPk());
            }
            screeningJobService.deleteScreeningJob(screeningJob.getId());
            throw new ApiException("Failed - Database(s) not present on server: " + missingDatabases);
        }

        // The list is attached to the entity only after every database has resolved.
        screeningJob.setScreeningJobDatabaseUsages(screeningJobDatabaseUsages);

        // Writing data from the screeningRequestDTO into the screeningJob DTO.
        setJobEntityValues(screeningRequestDTO, screeningJob);

        // Storing the screening job in the database.
        screeningJob = screeningJobService.saveScreeningJob(screeningJob);

        // With job splitting, each database is split into chunks of at most maxChunkSize molecules;
        // otherwise a single grid execution screens all databases.
        List<GridExecution> screeningGridExecutions = new ArrayList<>();
        // Example with a library of 250 molecules and maxChunkSize 100: ceil(250 / 100) = 3
        // executions covering 1-100, 101-200 and 201-250, because the last index of 300 is clamped
        // to the library size.
        final int maxChunkSize = screeningRequestDTO.getScreeningSubmissionDetailsDTO().getMaxChunkSize();
        if (maxChunkSize > 0) {
            // The loop iterates over a shallow copy of the usage list.
            final ArrayList<ScreeningJobDatabaseUsage> clone = (ArrayList<ScreeningJobDatabaseUsage>) screeningJobDatabaseUsages.clone();
            for (ScreeningJobDatabaseUsage screeningJobDatabaseUsage : clone) {

                // Create sub-screening grid executions and iterate through them until all databases are screened.
                String databaseString = screeningJobDatabaseUsage.getPk().getScreeningDatabase().getAbsolutePath() + ":" + screeningJobDatabaseUsage.getFlag();
                // The range indices are 1-based and inclusive, and each execution addresses its
                // database as absolutePath:flag. A library no larger than the chunk size gets a
                // single execution covering 1 to libSize.
                if (screeningJobDatabaseUsage.getPk().getScreeningDatabase().getLibSize() > maxChunkSize) {
                    int numberJobs = (int) Math.ceil((double) screeningJobDatabaseUsage.getPk().getScreeningDatabase().getLibSize() / maxChunkSize);
                    for (int i = 1; i <= numberJobs; i++) {
                        // Determine indices for checking the database
                        int lastIndex = maxChunkSize * (i);
                        if (lastIndex > screeningJobDatabaseUsage.getPk().getScreeningDatabase().getLibSize()) {
                            lastIndex = screeningJobDatabaseUsage.getPk().getScreeningDatabase().getLibSize();
                        }

                        ScreeningGridExecution screeningGridExecution = new ScreeningGridExecution(databaseString,
                                1 + maxChunkSize * (i - 1), lastIndex, -1L);
                        screeningGridExecutions.add(screeningGridExecution);
                    }
                } else {
                    // Create sub-screening grid execution hitting the complete ldb
                    ScreeningGridExecution screeningGridExecution = new ScreeningGridExecution(databaseString, 1,
                            screeningJobDatabaseUsage.getPk().getScreeningDatabase().getLibSize(), -1L);
                    screeningGridExecutions.add(screeningGridExecution);
                }
            }
        } else {
            // With splitting off, one execution named "all" with range -1 to -1 is created, and no
            // per-database range is set.
            ScreeningGridExecution screeningGridExecution = new ScreeningGridExecution("all", -1, -1, -1L);
            screeningGridExecutions.add(screeningGridExecution);
        }
        // Executions are submitted in list order, and each one is saved with its scheduler id and
        // job right after its own submission succeeds.
        for (GridExecution screeningGridExecution : screeningGridExecutions) {
            final ScreeningGridExecution gridExecution = (ScreeningGridExecution) screeningGridExecution;
            String schedulerId = "";
            try {
                schedulerId = clusterExecutor.submitScreeningJob(screeningJob, gridExecution,
                        screeningRequestDTO.getScreeningSubmissionDetailsDTO());
            } catch (ClusterExecutorException clusterExecutorException) {
                // the chunks submitted before this one are cancelled, as their job is deleted
                for (GridExecution submittedGridExecution : screeningGridExecutions) {
                    // The job is only set on an execution after a successful submit below, so this
                    // check picks out the executions already sent to the scheduler.
                    if (submittedGridExecution.getJob() != null) {
                        try {
                            // A failed termination is only logged, so the cleanup still goes on to
                            // the remaining executions and to the database rows.
                            clusterExecutor.terminateJob(submittedGridExecution.getSchedulerId().toString());
                        } catch (ClusterExecutorException exception) {
                            log.error(exception.getMessage());
                        }
                    }
                }
                for (ScreeningJobDatabaseUsage databaseUsage : screeningJobDatabaseUsages) {
                    screeningJobDatabaseUsageService.deleteScreeningJobDatabaseUsage(databaseUsage.getPk());
                }
                // The job directory with its stored pharmacophores is left in place on this path.
                screeningJobService.deleteScreeningJob(screeningJob.getId());
                throw new ApiException("Failed to submit iscreen job to the underlying scheduler: "
                        + clusterExecutorException.getMessage());
            }

            gridExecution.setSchedulerId(schedulerId);
            // Setting the job here both links the saved execution to its parent and marks it as
            // submitted for the rollback check above.
            gridExecution.setJob(screeningJob);
            screeningGridExecutionService.saveScreeningGridExecution(gridExecution);
        }

        // After the loop the job holds every execution, and a final save persists that link.
        screeningJob.setGridExecutions(screeningGridExecutions);
        screeningJob = screeningJobService.saveScreeningJob(screeningJob);

        log.info("New screening job successfully submitted. " + "User: " + user.getName() + "; Name: " + screeningJob.getName()
                + "; Internal ID: " + screeningJob.getId());

        // The response body is the numeric job id as text, which the other endpoints take as their
        // jobId path value.
        return new ResponseEntity<String>(screeningJob.getId().toString(), HttpStatus.OK);
    }

    /**
     * Copies the request's screening settings, pharmacophore names and flags onto the entity; the
     * stored name is the requested job name with "_" and the id appended, for example "run_42", so
     * the job must already have an id when this is called.
     */
    private void setJobEntityValues(ScreeningRequestDTO screeningRequestDTO, ScreeningJob screeningJob) {
        screeningJob.setAllowOmitFeatures(screeningRequestDTO.getScreeningSettingsDTO().getAllowOmitFeatures());
        screeningJob.setBooleanExpression(screeningRequestDTO.getBooleanExpression());
        screeningJob.setConformationMatchMode(screeningRequestDTO.getScreeningSettingsDTO().getConformationMatchMode());
        screeningJob.setDisableExclusionVolumes(screeningRequestDTO.getScreeningSettingsDTO().isDisableExclusionVolumes());
        screeningJob.setFragmentScreeningMode(screeningRequestDTO.getScreeningSettingsDTO().isEnableFragmentScreeningMode());
        screeningJob.setMinRequiredFeatures(screeningRequestDTO.getScreeningSettingsDTO().getMinRequiredFeatures());
        screeningJob.setScoringFunction(screeningRequestDTO.getScreeningSettingsDTO().getScoringFunction());
        screeningJob.setTimeout(screeningRequestDTO.getScreeningSettingsDTO().getTimeOut());
        screeningJob.setPharmacophoreNames(screeningRequestDTO.getPharmacophoreNames());
        screeningJob.setIncludeNonMatchingMolecules(screeningRequestDTO.isIncludeNonMatchingMolecules());
        screeningJob.setName(screeningRequestDTO.getJobName() + "_" + screeningJob.getId());
    }

    /**
     * Returns false at the first requested hash the monitor does not know, and returns true for an
     * empty database list.
     */
    private boolean allDatabasesAvailable(ScreeningRequestDTO screeningRequestDTO) {
        for (ScreeningDatabasePropertiesDTO screeningDatabasePropertiesDTO : screeningRequestDTO.getScreeningDatabasePropertiesDTOs()) {
            if (!ldbMonitor.getHashToDirectoryMap().containsKey(screeningDatabasePropertiesDTO.getHash())) {
                return false;
            }
        }
        return true;
    }

    @LogExecution
    @RequestMapping(value = "/{jobId}/status", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<ScreeningJobStatusDTO> screeningJobStatus(@PathVariable("jobId") String jobId) throws ApiException {
        final ScreeningJobStatusDTO jobStatus = new ScreeningJobStatusDTO();

        // new Long throws NumberFormatException for a non-numeric path value, before the existence
        // check runs.
        ScreeningJob screeningJob = screeningJobService.findByID(new Long(jobId));

        if(screeningJob == null) {
            throw new ApiException("The requested Job ID does not exist: " + jobId);
        }

        // Progress and state come from the parser, while the settings DTO is rebuilt from the
        // fields stored on the job entity.
        screeningOutputParser.aggregateJobStatus(jobStatus, screeningJob);
        ScreeningSettingsDTO screeningSettingsDTO = new ScreeningSettingsDTO(screeningJob.getConformationMatchMode(),
                screeningJob.isDisableExclusionVolumes(), screeningJob.isFragmentScreeningMode(),
                screeningJob.getAllowOmitFeatures(), screeningJob.getMinRequiredFeatures(),
                screeningJob.getScoringFunction(),
                screeningJob.getTimeout(), screeningJob.getBooleanExpression());
        jobStatus.setScreeningSettings(screeningSettingsDTO);
        jobStatus.setPharmacophoreNames(screeningJob.getPharmacophoreNames());
        List<String> databaseStrings = new ArrayList<>();
        // Only database names are reported here; the session endpoint also returns hashes, flags
        // and sizes.
        for (ScreeningJobDatabaseUsage screeningJobDatabaseUsage : screeningJob.getScreeningJobDatabaseUsages()) {
            databaseStrings.add(screeningJobDatabaseUsage.getPk().getScreeningDatabase().getName());
        }

        jobStatus.setScreeningDatabases(databaseStrings);

        return new ResponseEntity<>(jobStatus, HttpStatus.OK);
    }

    @LogExecution
    @RequestMapping(value = "/submissionDetails", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<ScreeningSubmissionDetailsDTO> getScreeningSubmissionDetails() {

        // Builds the submission defaults from server settings, with an empty string as the final
        // constructor argument.
        final ScreeningSubmissionDetailsDTO screeningSubmissionDetailsDTO = new ScreeningSubmissionDetailsDTO(settingsManager.getIscreenAmountCores(),
                settingsManager.getIscreenMemory(), settingsManager.getJobSplittingMaxChunkSize(),
                settingsManager.getSchedulerPriority(), settingsManager.getSchedulerProcessorsPerScreeningJob(), "");

        return new ResponseEntity<>(screeningSubmissionDetailsDTO, HttpStatus.OK);
    }

    @LogExecution
    @RequestMapping(value = "/{jobId}/cancel", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<String> cancel(@PathVariable("jobId") String jobId) throws ApiException {
        ScreeningJob screeningJob = screeningJobService.findByID(new Long(jobId));

        final String JOB_CANCELED_ALREADY_MESSAGE = "Job has already been canceled previously!";

        if (screeningJob == null) {
            throw new ApiException("The requested Job ID does not exist: " + jobId);
        }

        if (screeningJob.isCanceled()) {
            throw new ApiException(JOB_CANCELED_ALREADY_MESSAGE);
        }


        // The job counts as pending if any of its executions is queued-active or running at the
        // scheduler.
        boolean pendingJob = false;
        final List<GridExecution> screeningGridExecutions = screeningJob.getGridExecutions();
        for (GridExecution screeningGridExecution : screeningGridExecutions) {
            // If the status lookup fails, the value stays "not available", so that execution is
            // treated as not pending and is not terminated.
            String status = "not available";
            try {
                status = clusterExecutor.getJobProgramStatus(screeningGridExecution.getSchedulerId().toString());
            } catch (ClusterExecutorException exception) {
                log.error(exception.getMessage());
            }
            if (status.equals(JobProgramStatusStrings.QUEUED_ACTIVE.toString()) || status.equals(JobProgramStatusStrings.RUNNING.toString())) {
                pendingJob = true;
                try {
                    // A failed termination aborts the request at once, so executions terminated
                    // earlier in this loop stay stopped while the job's status is left unchanged.
                    clusterExecutor.terminateJob(screeningGridExecution.getSchedulerId().toString());
                } catch (ClusterExecutorException e) {
                    log.warn("Could not cancel scheduler job: ID=" + screeningGridExecution.getSchedulerId());
                    throw new ApiException("Could not cancel a running or pending scheduler job: ID="
                            + screeningGridExecution.getSchedulerId() + ". Please inform an administrator.");
                }
            }
        }

        // The parser updates the job from its output before the canceled status is set, and a job
        // with nothing pending is neither changed nor saved.
        if (pendingJob) {
            screeningOutputParser.updateScreeningJob(screeningJob);
            screeningJob.setJobStatus(JobStatus.FINISHED_CANCELED);
            screeningJobService.saveScreeningJob(screeningJob);
            return new ResponseEntity<>("Job successfully canceled.", HttpStatus.OK);
        } else {
            throw new ApiException("The requested job ID is not associated with "
                    + "any currently pending or running scheduler jobs. Therefore none have been canceled.");
        }
    }

    @LogExecution
    @RequestMapping(value = "/{jobId}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<ScreeningJobStatusDTO> deleteScreeningJob(@PathVariable("jobId") String jobId) throws ApiException {
        final ScreeningJobStatusDTO jobStatus = new ScreeningJobStatusDTO();
        ScreeningJob screeningJob = screeningJobService.findByID(new Long(jobId));

        if (screeningJob == null) {
            throw new ApiException("The requested Job ID does not exist: " + jobId);
        }

        screeningOutputParser.aggregateJobStatus(jobStatus, screeningJob);

        // Scheduler jobs are terminated only while fewer compounds have been screened than the
        // total; a termination failure is only logged and deletion still goes ahead.
        if (jobStatus.getCompoundsScreened() < jobStatus.getTotalAmountCompounds()) {
            final List<GridExecution> screeningGridExecutions = screeningJob.getGridExecutions();
            for (GridExecution screeningGridExecution : screeningGridExecutions) {
                try {
                    clusterExecutor.terminateJob(screeningGridExecution.getSchedulerId().toString());
                    // These fields change the returned status, which otherwise reflects the job as
                    // aggregated before deletion.
                    jobStatus.setErrorMessage("Job canceled on purpose");
                    jobStatus.setJobState(JobStatusDTO.JobState.FINISHED_CANCELED);
                } catch (ClusterExecutorException e) {
                    log.warn("Could not cancel scheduler job: ID=" + screeningGridExecution.getSchedulerId());
                }
            }
        }

        try {
            // The directory is removed before the row, so if an IOException aborts the deletion,
            // the job row is kept.
            FileUtils.deleteDirectory(new File(screeningJob.getDirectory()));
            screeningJobService.deleteScreeningJob(new Long(jobId));
        } catch (NumberFormatException | IOException e) {
            e.printStackTrace();
            throw new ApiException("Failed to delete directory: " + e.getMessage());
        }

        return new ResponseEntity<>(jobStatus, HttpStatus.OK);
    }

    @LogExecution
    @RequestMapping(value = "/{jobId}/session", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<ScreeningJobSessionDTO> getScreeningJobSession(@PathVariable("jobId") String jobId) throws ApiException {
        final ScreeningJobSessionDTO screeningJobSessionDTO = new ScreeningJobSessionDTO();
        final ScreeningJobStatusDTO jobStatus = new ScreeningJobStatusDTO();

        ScreeningJob screeningJob = screeningJobService.findByID(new Long(jobId));

        if (screeningJob == null) {
            throw new ApiException("The requested Job ID does not exist: " + jobId);
        }

        // The session combines the aggregated status with each database's name, hash, flag and
        // library size and the job's boolean expression.
        screeningOutputParser.aggregateJobStatus(jobStatus, screeningJob);

        List<ScreeningDatabasePropertiesDTO> screeningDatabasePropertiesDTOs = new ArrayList<>();
        List<ScreeningJobDatabaseUsage> screeningJobDatabaseUsages = screeningJob.getScreeningJobDatabaseUsages();
        for (ScreeningJobDatabaseUsage screeningJobDatabaseUsage : screeningJobDatabaseUsages) {
            screeningDatabasePropertiesDTOs.add(new ScreeningDatabasePropertiesDTO(screeningJobDatabaseUsage.getPk().getScreeningDatabase().getName(),
                    screeningJobDatabaseUsage.getPk().getScreeningDatabase().getHash(), screeningJobDatabaseUsage.getFlag(),
                    screeningJobDatabaseUsage.getPk().getScreeningDatabase().getLibSize()));
        }
        screeningJobSessionDTO.setScreeningDatabasePropertiesDTOs(screeningDatabasePropertiesDTOs);
        screeningJobSessionDTO.setBooleanExpression(screeningJob.getBooleanExpression());
        screeningJobSessionDTO.setJobStatus(jobStatus);

        return new ResponseEntity<>(screeningJobSessionDTO, HttpStatus.OK);
    }

    @LogExecution
    @RequestMapping(value = "/{jobId}/pharmacophores", method = RequestMethod.GET)
    @ResponseBody
    public void downloadPharmacophores(@PathVariable("jobId") String jobId, HttpServletResponse response) throws IOException {
        // An unknown id ends with 404 and an empty body rather than an ApiException.
        ScreeningJob screeningJob = screeningJobService.findByID(new Long(jobId));

        if (screeningJob == null) {
            response.setStatus(HttpStatus.NOT_FOUND.value());
            response.flushBuffer();
            return;
        }

        // Opening the file comes first, so a missing file throws before any header is set and the
        // error propagates to the caller.
        try(InputStream pharmacophoreInputStream = new FileInputStream(pathUtils.getPharmacophoreFilePathForScreeningJob(screeningJob))) {
            response.addHeader("Content-disposition", "attachment;filename=pharmacophores-job" + jobId + ".pmz");
            response.setContentType("application/zip");
            IOUtils.copy(pharmacophoreInputStream, response.getOutputStream());
            response.flushBuffer();
        }
    }

    @LogExecution
    @RequestMapping(value = "/{jobId}/hitlist", method = RequestMethod.GET)
    @ResponseBody
    public void downloadHitlistSdf(@PathVariable("jobId") String jobId, HttpServletResponse response) throws IOException {
        ScreeningJob screeningJob = screeningJobService.findByID(new Long(jobId));

        if (screeningJob == null) {
            response.setStatus(HttpStatus.NOT_FOUND.value());
            response.flushBuffer();
            return;
        }

        // Headers are set once, and each execution's hitlist is then appended in execution order,
        // so chunked jobs produce one combined SDF body.
        response.addHeader("Content-disposition", "attachment;filename=hitlist-job" + jobId + ".sdf");
        response.setContentType("text/plain");

        final List<GridExecution> screeningGridExecutions = screeningJob.getGridExecutions();
        for (GridExecution screeningGridExecution : screeningGridExecutions) {
            File hitlistFile = new File(pathUtils.getHitlistFilePathForId(screeningJob, screeningGridExecution.getFileIdentifier()));

            // Executions without a hitlist file, such as unfinished ones, are skipped, so a job
            // with no hitlists yet returns an empty body.
            if (!hitlistFile.exists()) {
                continue;
            }

            try(FileInputStream hitListStream = new FileInputStream(hitlistFile)) {
                IOUtils.copy(hitListStream, response.getOutputStream());
            }
        }
        response.flushBuffer();
    }


    @LogExecution
    @RequestMapping(value = "/{userName}/statuses", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<List<ScreeningJobStatusDTO>> listScreeningJobsForUserAndDatabase(@PathVariable("userName") String userName, @RequestParam(value = "databaseName", required = false) String databaseName
    , @RequestParam(value = "pharmacophoreName", required = false) String pharmacophoreName) {

        List<ScreeningJob> screeningJobs;
        // The query is chosen by which optional filters are present: both, database only,
        // pharmacophore only, or none, which lists all of the user's jobs.
        if (databaseName != null && pharmacophoreName != null) {
            screeningJobs = screeningJobService.findByUser_NameAndDatabaseAndPharmacophore(userName, databaseName, pharmacophoreName);
        } else if (databaseName != null) {
            screeningJobs = screeningJobService.findByUser_NameAndDatabase(userName, databaseName);
        } else if (pharmacophoreName != null) {
            screeningJobs = screeningJobService.findByUser_NameAndPharmacophore(userName, pharmacophoreName);
        } else {
            screeningJobs = screeningJobService.findByUserName(userName);
        }


        // Each entry is built the same way as the single-job status endpoint: parser aggregation,
        // then stored settings, pharmacophore names and database names.
        final List<ScreeningJobStatusDTO> jobStatusList = new ArrayList<>(screeningJobs.size());
        for(ScreeningJob screeningJob : screeningJobs) {
            ScreeningJobStatusDTO jobStatusToAdd = new ScreeningJobStatusDTO();

            screeningOutputParser.aggregateJobStatus(jobStatusToAdd, screeningJob);
            ScreeningSettingsDTO screeningSettingsDTO = new ScreeningSettingsDTO(screeningJob.getConformationMatchMode(),
                    screeningJob.isDisableExclusionVolumes(), screeningJob.isFragmentScreeningMode(),
                    screeningJob.getAllowOmitFeatures(), screeningJob.getMinRequiredFeatures(),
                    screeningJob.getScoringFunction(),
                    screeningJob.getTimeout(), screeningJob.getBooleanExpression());
            jobStatusToAdd.setScreeningSettings(screeningSettingsDTO);
            jobStatusToAdd.setPharmacophoreNames(screeningJob.getPharmacophoreNames());
            List<String> databaseStrings = new ArrayList<>();
            for (ScreeningJobDatabaseUsage screeningJobDatabaseUsage : screeningJob.getScreeningJobDatabaseUsages()) {
                databaseStrings.add(screeningJobDatabaseUsage.getPk().getScreeningDatabase().getName());
            }
            jobStatusToAdd.setScreeningDatabases(databaseStrings);

            jobStatusList.add(jobStatusToAdd);
        }

        return new ResponseEntity<>(jobStatusList, HttpStatus.OK);
    }
}
