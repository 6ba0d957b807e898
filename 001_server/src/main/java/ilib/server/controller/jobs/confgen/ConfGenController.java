/*
 * Exposes REST endpoints under /jobs/confGen to submit, restart, query, cancel and delete
 * conformer generation jobs that run on a cluster scheduler, and to list the input files users may
 * pick. Submission finds or creates the user and saves a ConfgenJob first to get an id, which
 * names the job directory and the job. It then copies the uploaded file or validates a remote
 * path, splits the input into molecule index ranges, and submits one ConfGenGridExecution per
 * range to the cluster executor before saving everything. Status, cancel and delete work from the
 * saved job, its grid executions' scheduler ids and the output parser's current status. Listing
 * remote input and checking a remote path both expand the configured input directories through the
 * user and path wildcards of PathUtils.
 */
package ilib.server.controller.jobs.confgen;

import ilib.server.SettingsManager;
import ilib.server.api.constants.JobProgramStatusStrings;
import ilib.server.api.dto.JobStatusDTO;
import ilib.server.api.dto.confgen.ConfGenJobStatusDTO;
import ilib.server.api.dto.confgen.ConfGenRemoteInputFilesDTO;
import ilib.server.api.dto.confgen.ConfGenSubmissionDetailsDTO;
import ilib.server.api.dto.confgen.ConfgenRequestDTO;
import ilib.server.api.dto.confgen.ConfgenSettingsDTO;
import ilib.server.grid.AbstractClusterExecutor;
import ilib.server.grid.ClusterExecutorException;
import ilib.server.logging.LogExecution;
import ilib.server.parser.ConfGenOutputParser;
import ilib.server.persistence.entity.ConfGenGridExecution;
import ilib.server.persistence.entity.ConfgenJob;
import ilib.server.persistence.entity.GridExecution;
import ilib.server.persistence.entity.Job;
import ilib.server.persistence.entity.JobStatus;
import ilib.server.persistence.entity.User;
import ilib.server.persistence.service.ConfgenGridExecutionService;
import ilib.server.persistence.service.ConfgenJobService;
import ilib.server.persistence.service.UserService;
import ilib.server.utils.ApiException;
import ilib.server.utils.CommandLineUtils;
import ilib.server.utils.LibsizeException;
import ilib.server.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.validation.Valid;

import org.apache.commons.io.FileUtils;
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

/**
 * Request handlers keep no state of their own between calls; they share only the injected
 * services, the job directories on disk and the scheduler behind the cluster executor.
 */
@RestController
@RequestMapping("/jobs/confGen")
public class ConfGenController{

    /**
     * Logger instance for reporting information, warnings, errors.
     */
    private static final Logger log = LogManager.getLogger(ConfGenController.class);

    /**
     * Used only to count the molecules in the input, which decides how many chunks a split
     * submission gets.
     */
    @Autowired
    CommandLineUtils commandLineUtils;

    // Our user service for managing users
    @Autowired
    @Qualifier("UserService")
    private UserService userService;

    /**
     * Supplies the configured input directories, whether those are searched recursively, and the
     * default submission parameters.
     */
    @Autowired
    SettingsManager settingsManager;

    // Our job service for managing conformer generation jobs
    @Autowired
    @Qualifier("ConfgenJobService")
    private ConfgenJobService confGenJobService;

    /**
     * Computes a job's current status DTO from its state and outputs; the status, cancel and
     * delete handlers all call it before responding.
     */
    @Autowired
    private ConfGenOutputParser confGenOutputParser;

    /**
     * Persists one execution per submitted chunk; restart finds an execution by its scheduler id
     * through this service.
     */
    @Autowired
    private ConfgenGridExecutionService confGenGridExecutionService;

    /**
     * Derives the job directory and the input, output, log and error file paths from a job and a
     * chunk's file identifier.
     */
    @Autowired
    private PathUtils pathUtils;

    /**
     * Submits, restarts, queries and terminates scheduler jobs; each call identifies a job by its
     * scheduler id as a string.
     */
    @Autowired
    private AbstractClusterExecutor clusterExecutor;

    // ##################### Requests for the confgen program ##########################
    @LogExecution
    @RequestMapping(value = "/{schedulerId}/restart", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<String> restartSubJob(@PathVariable("schedulerId") String schedulerId) throws IOException, ApiException {
        // find the correct confgenGridExecution in order to restart the job
        ConfGenGridExecution confGenGridExecution = confGenGridExecutionService.findBySchedulerID(Long.parseLong(schedulerId));
        
        // The scheduler id selects one chunk, but the finished check below is made on the whole
        // parent job.
        Job parentJob = confGenGridExecution.getJob();
        // Only a parent that finished successfully blocks a restart; a parent in any other state
        // lets the chunk run again.
        if(parentJob.getJobStatus().equals(JobStatus.FINISHED_SUCCESS)) {
            throw new ApiException("The conformer generation sub-job with scheduler ID " + schedulerId + "is part of a job that has already been finished successfully. It can not be restarted.");
        }
        // The parent is set back to running or pending so it is not reported as finished while
        // this chunk runs again.
        parentJob.setJobStatus(JobStatus.RUNNING_OR_PENDING);
        
        
        // Delete the old confgen output file if there
        try {
            // The chunk's output and its ".temp" sibling are removed so the rerun starts without
            // old results; a failed delete is only logged and the restart goes on.
            FileUtils.deleteDirectory(new File(pathUtils.getConfgenOutputFile(parentJob, confGenGridExecution.getFileIdentifier())));
            FileUtils.deleteDirectory(new File(pathUtils.getConfgenOutputFile(parentJob, confGenGridExecution.getFileIdentifier()) + ".temp"));
        }
        catch(IOException | IllegalArgumentException e) {
            log.warn("Could not delete previous output database before restarting confGen sub-job: " + e.getMessage());
        }
        
        // Delete old output
        // Delete error output
        Files.deleteIfExists(Paths.get(pathUtils.getErrorAndProgressOutputFileForId(parentJob, confGenGridExecution.getFileIdentifier())));
        // delete nonError output
        Files.deleteIfExists(Paths.get(pathUtils.getNonErrorLogOutputFileForId(parentJob, confGenGridExecution.getFileIdentifier())));
        // delete failed log
        Files.deleteIfExists(Paths.get(pathUtils.getConfGenFailedLogFileForId(parentJob, confGenGridExecution.getFileIdentifier())));
        
       
        // reset to no error message
        confGenGridExecution.setErrorMessage(null);
        
        
        // If the restart fails, the old output and log files are already deleted, but the
        // execution keeps its old scheduler id because nothing is saved.
        String newSchedulerId = "";
        try{
            // The executor returns the scheduler id of the newly started run.
            newSchedulerId = clusterExecutor.restartGridExecution(confGenGridExecution.getJob(), confGenGridExecution);
        } 
        catch(ClusterExecutorException clusterExecutorException) {
            throw new ApiException("Failed to submit iscreen job to the underlying scheduler: " + clusterExecutorException.getMessage());
        }
 
        // The new id replaces the old one, so later restarts and lookups must use the id returned
        // here; the old id no longer finds this execution.
        confGenGridExecution.setSchedulerId(newSchedulerId);
        confGenGridExecutionService.saveConfgenGridExecution(confGenGridExecution);
        
        // The response body is the new scheduler id as plain text.
        return new ResponseEntity(newSchedulerId, HttpStatus.OK);
        
    }
    
    /**
     * The multipart request carries the JSON request part and an optional file part; an uploaded
     * file is used over remoteInputFilePath when both are given, and one of the two is required.
     */
    @LogExecution
    @RequestMapping(value = "", method = RequestMethod.POST, consumes = {"multipart/form-data"})
    public @ResponseBody ResponseEntity<String> confgen(@RequestPart("confgenRequestDTO")
                    @Valid ConfgenRequestDTO confGenRequestDTO, @RequestParam("file") Optional<MultipartFile> uploadedMoleculesFile)
                   throws IOException, ApiException {
        
        // Users are identified only by name; the first submission under a new name creates and
        // saves the user.
        User user = userService.findByName(confGenRequestDTO.getUsername());
        if (user == null) {
            // Create a new user entry for the user for upcoming database entries
            user = new User();
            user.setName(confGenRequestDTO.getUsername());
            userService.saveUser(user);
        }

        // Create new conf gen job...
        ConfgenJob confGenJob = new ConfgenJob();
        confGenJob.setUser(user);
        // The empty directory is a placeholder, because the directory path is built from the job
        // id, which exists only after this first save.
        confGenJob.setDirectory("");    // do not set it yet to something invalid. files will all be written there after save
        // The returned entity carries the generated id; later steps use this returned instance,
        // not the unsaved one.
        confGenJob = confGenJobService.saveConfgenJob(confGenJob);   // this ensures an ID is given to the job which is used as the job name
        
        // Create the desired directory on the cluster
        File jobDirectory = new File(pathUtils.getConfgenJobDirectoryPathForId(confGenJob.getId()));
        // An existing directory for a fresh id is treated as a conflict; the just-saved job row is
        // deleted so no job without a directory is left.
        if(jobDirectory.exists()) {
            // delete the working entity since the working directory could not be created
            confGenJobService.deleteConfgenJob(confGenJob.getId());
            throw new ApiException("Failed - Directory '" + jobDirectory.getName() +
                            "' for new job already exists. This is a problem that has to be fixed server-side "
                            + "e.g. by deleting the directory. However, the root cause for why the directory "
                            + "naming convention did not cause the server to find a new directory name should be examined.");
        }
        // Parent directories are created as needed, and the absolute path is stored so that
        // deleting the job later removes this whole directory.
        jobDirectory.mkdirs();
        confGenJob.setDirectory(jobDirectory.getAbsolutePath()); // update in DB (may be redunded)
        
        

        confGenJob.setOutputDatabaseName(confGenRequestDTO.getOutputDatabaseName());

        // Set/adapt name of job accordingly
        confGenJob.setName(confGenRequestDTO.getJobName() + "_" + confGenJob.getId());
        // The settings type string is turned into the enum here, and each setting below is copied
        // to the job one to one, because the status endpoints rebuild the settings DTO from these
        // stored fields.
        confGenJob.setConfgenType(ConfgenJob.ConfgenType.fromString(confGenRequestDTO.getConfgenSettingsDTO().getConfgenType()));
        // allowDuplicates comes from the request itself; all other settings come from its nested
        // settings DTO.
        confGenJob.setAllowDuplicates(confGenRequestDTO.isAllowDuplicates());
        confGenJob.setEnergyWindow(confGenRequestDTO.getConfgenSettingsDTO().getEnergyWindow());
        confGenJob.setEnumNitrogen(confGenRequestDTO.getConfgenSettingsDTO().isEnumNitrogen());
        confGenJob.setEnumRing(confGenRequestDTO.getConfgenSettingsDTO().isEnumRing());
        confGenJob.setGenerateCoords(confGenRequestDTO.getConfgenSettingsDTO().isGenerateCoords());
        confGenJob.setIncludeInput(confGenRequestDTO.getConfgenSettingsDTO().isIncludeInput());
        confGenJob.setMaxConfs(confGenRequestDTO.getConfgenSettingsDTO().getMaxConfs());
        confGenJob.setMaxFragmentBuildTime(confGenRequestDTO.getConfgenSettingsDTO().getMaxFragmentBuildTime());
        confGenJob.setMaxPoolSize(confGenRequestDTO.getConfgenSettingsDTO().getMaxPoolSize());
        confGenJob.setRmsThreshold(confGenRequestDTO.getConfgenSettingsDTO().getRmsThreshold());
        confGenJob.setSkipIf3DCoordsExist(confGenRequestDTO.getConfgenSettingsDTO().skipIf3DCoordsExist());
        confGenJob.setTimeout(confGenRequestDTO.getConfgenSettingsDTO().getTimeout());
        confGenJob.setTorsionDrive(confGenRequestDTO.getConfgenSettingsDTO().isTorsionDrive());
        confGenJob.setNameProperty(confGenRequestDTO.getConfgenSettingsDTO().getNameProperty());

        // Handle input by upload or remote file
        if (uploadedMoleculesFile.isPresent()) {
            // Upload branch: the input type is chosen from the original file name, and the file is
            // stored inside the job directory.
            MultipartFile molecules = uploadedMoleculesFile.get();
            // A null type means the name matches no supported input type, so the upload is
            // rejected.
            ConfgenJob.ConfGenInputType inputType = ConfgenJob.ConfGenInputType.fromFileName(molecules.getOriginalFilename());

            if (inputType == null) {
               throw new ApiException("Invalid molecule file type.");
            }

            confGenJob.setInputType(inputType);

            try {
               // An empty upload is rejected here; the generic exception is turned into an
               // ApiException by the catch below.
               if (molecules.isEmpty()) {
                  throw new Exception("Failed to store empty file " + molecules.getOriginalFilename());
               }               
               // The target path is stored and the job saved before the bytes are copied, so a
               // failed copy leaves a job row that points at this path.
               String inputFilePath = pathUtils.createInputMoleculeFilePathForConfGenJob(confGenJob, molecules.getOriginalFilename());
               confGenJob.setInputPath(inputFilePath);
               confGenJob = confGenJobService.saveConfgenJob(confGenJob);
               
               // copy the file 
               try (InputStream moleculesInputStream = molecules.getInputStream()) {
                  // REPLACE_EXISTING overwrites any file already at the target path.
                  Files.copy(moleculesInputStream, Paths.get(inputFilePath), StandardCopyOption.REPLACE_EXISTING);
               }
               
            } catch (Exception e) {
               // Any failure in this block, including the empty-file check and the type of stream
               // error, is reported as one ApiException with the cause's message.
               throw new ApiException("Failed - Could not process uploaded molecule input file: " + e.getMessage());
            }
            
            
            
        } else if (confGenRequestDTO.getRemoteInputFilePath() != null) {
            // Remote branch: the server reads the given path in place and copies nothing, and the
            // input type comes from that path.
            ConfgenJob.ConfGenInputType inputType = ConfgenJob.ConfGenInputType.fromFileName(confGenRequestDTO.getRemoteInputFilePath());
            confGenJob.setInputType(inputType);
            confGenJob.setInputPath(confGenRequestDTO.getRemoteInputFilePath());
            // The job is saved with the remote path before the path is checked.
            confGenJob = confGenJobService.saveConfgenJob(confGenJob); // update and check file exists

            // Checks run in order: the path exists, the server can read it, and it lies in a
            // configured input directory.
            File remoteFile = new File(confGenJob.getInputPath());
            if(!remoteFile.exists()) {
                throw new ApiException("Failed - Given remote conformer generation input file does not exist.");
            }
            else if(!remoteFile.canRead()) {
               throw new ApiException("Failed - Given remote conformer generation input cannot be read by LigandScout Server.");
            }
            else if(!isInConfgenInputDirectory(remoteFile)) {
               // The location check compares canonical paths, so symbolic links and ".." segments
               // are resolved before the comparison.
               throw new ApiException("Failed - Given remote conformer generation input file is not located in a configured input directory.");
            }
        } else {
            // With neither a file part nor a remote path, no input exists and the request fails.
            throw new ApiException("Failed - No input molecule file uploaded and no remote file path given.");
        }

        // ------ Create gridExecutions & submit the job
        List<GridExecution> confGenGridExecutions = new ArrayList<>();
        
        // A chunk size above zero splits the input into scheduler jobs of at most that many
        // molecules; zero or less submits the whole input as one job.
        int maxChunkSize = confGenRequestDTO.getConfGenSubmissionDetailsDTO().getMaxChunkSize();
        if(maxChunkSize > 0){
           int libSize;

            try{
                // The molecule count is read from the input file that was just stored or
                // validated.
                libSize = commandLineUtils.libSize(confGenJob.getInputPath());
                // An input without molecules removes both the job row and its directory before
                // failing.
                if(libSize == 0) {
                    // not a LibsizeException, so the job is deleted here
                    confGenJobService.deleteConfgenJob(confGenJob.getId());
                    FileUtils.deleteQuietly(jobDirectory);
                    throw new ApiException(String.format("Failed - Input file %s does not contain any molecules.", confGenJob.getInputPath()));
                }
            }
            catch(LibsizeException e){
                // When the size cannot be determined, the job row is removed and the error is
                // reported with the cause's message.
                confGenJobService.deleteConfgenJob(confGenJob.getId());
                throw new ApiException("Failed - Could not determine size of input database: " + e.getMessage());
            }
            
            // this is the total number of scheduler jobs for this conformer generation job
            int numberJobs = (int) Math.ceil((double) libSize / maxChunkSize);
            
            // The chunk count is ceil(libSize / maxChunkSize): for example, 2500 molecules with a
            // chunk size of 1000 give ceil(2.5) = 3 chunks.
            for(int i = 1; i <= numberJobs; i++){

               // Ranges are 1-based and inclusive: with a chunk size of 1000, chunk 1 covers
               // 1–1000, chunk 2 covers 1001–2000 and chunk 3 would be 2001–3000.
               int firstIndex = 1 + maxChunkSize * (i-1);	// start counting 1-based; e.g. from 1-1000
                int lastIndex  = maxChunkSize * i;
                // The last chunk is cut at the molecule count, so in the 2500-molecule example
                // chunk 3 becomes 2001–2500.
                if(lastIndex > libSize) {
                    lastIndex = libSize;
                }

                // The scheduler id -1 stays in place until submission returns the real id.
                ConfGenGridExecution confGenGridExecution = new ConfGenGridExecution(firstIndex, lastIndex, -1L);
                confGenGridExecutions.add(confGenGridExecution);
            }
        }
        else {
           // maxChunkSize is set to be <= 0: apply no splitting. 
            ConfGenGridExecution confGenGridExecution = new ConfGenGridExecution(-1, -1, -1L);
            // The first and last index are both -1, which marks one execution that covers the
            // whole input without a range.
            confGenGridExecutions.add(confGenGridExecution);
        }
        
        // submit each one of these previously created GridExecutions to scheduler
        for(GridExecution confGenGridExecution : confGenGridExecutions) {
            String schedulerId = "";
            try{
                 // Each chunk is submitted with the same submission details from the request.
                 schedulerId = clusterExecutor.submitConfGenJob(confGenJob, (ConfGenGridExecution) confGenGridExecution, confGenRequestDTO.getConfGenSubmissionDetailsDTO());
            } 
            catch(ClusterExecutorException clusterExecutorException) {
                // the chunks submitted before this one are cancelled, as their job is deleted
                for (GridExecution submittedGridExecution : confGenGridExecutions) {
                    // A job is set on an execution only after it is submitted successfully, so
                    // this loop terminates only the chunks that were submitted before the failing
                    // one; a termination failure is only logged.
                    if (submittedGridExecution.getJob() != null) {
                        try {
                            clusterExecutor.terminateJob(submittedGridExecution.getSchedulerId().toString());
                        } catch (ClusterExecutorException exception) {
                            log.error(exception.getMessage());
                        }
                    }
                }
                // After the earlier chunks are terminated, the job row is deleted and the
                // submission fails.
                confGenJobService.deleteConfgenJob(confGenJob.getId());
                throw new ApiException("Failed to submit idbgen job to underlying scheduler: " + clusterExecutorException.getMessage());
            }
            // Each chunk's scheduler id and job link are saved right after its submission, before
            // the next chunk is submitted.
            confGenGridExecution.setSchedulerId(schedulerId);
            confGenGridExecution.setJob(confGenJob);
            confGenGridExecutionService.saveConfgenGridExecution((ConfGenGridExecution) confGenGridExecution);
        }
        
        // The job's execution list is set to all submitted chunks and saved; the response body is
        // the job id, which the other endpoints take as their jobId.
        confGenJob.setGridExecutions(confGenGridExecutions);
        confGenJob = confGenJobService.saveConfgenJob(confGenJob);
        log.info("New confgen job successfully submitted. "
                        + "User: " + user.getName() + "; Name: " + confGenJob.getName() + "; Internal ID: " + confGenJob.getId());
        
        return new ResponseEntity(confGenJob.getId().toString(), HttpStatus.OK);
    }

    
    /**
     * Builds one status DTO for each job stored under the user name, combining the parser's live
     * status with the settings the job was submitted with.
     */
    @LogExecution
    @RequestMapping(value="/{userName}/statuses", method=RequestMethod.GET)
    public @ResponseBody ResponseEntity<List<ConfGenJobStatusDTO>> statusesForUser(@PathVariable("userName") String userName) {

        // Fetch all conf gen job entries for the given user from the DB
        List<ConfgenJob> confGenJobs = confGenJobService.findByUserName(userName);

        // Create return list
        List<ConfGenJobStatusDTO> jobStatusList = new ArrayList<>(confGenJobs.size());

        for (ConfgenJob confGenJob : confGenJobs) {
            // Create JobStatusDTO for this entry
            ConfGenJobStatusDTO jobStatusToAdd = confGenOutputParser.createCurrentConfgenJobStatusDTO(confGenJob);
            ConfgenJob.ConfgenType confgenType = confGenJob.getConfgenType();
            // "n/a" is reported when no type is stored on the job.
            String confGenTypeString = "n/a";
            if (confgenType != null) {
                confGenTypeString = confgenType.toString();
            }
            // Arguments follow the constructor's order; this construction is the same as the one
            // in statusForId, so both must change together.
            ConfgenSettingsDTO confGenSettingsDTO = new ConfgenSettingsDTO(
                            confGenTypeString,
                            confGenJob.getEnergyWindow(),
                            confGenJob.isEnumNitrogen(),
                            confGenJob.isEnumRing(),
                            confGenJob.isGenerateCoords(),
                            confGenJob.isIncludeInput(),
                            confGenJob.getMaxConfs(),
                            confGenJob.getMaxFragmentBuildTime(),
                            confGenJob.getMaxPoolSize(),
                            confGenJob.getRmsThreshold(),
                            confGenJob.isSkipIf3DCoordsExist(),
                            confGenJob.getTimeout(),
                            confGenJob.isTorsionDrive(),
                            confGenJob.getNameProperty());
            jobStatusToAdd.setConfgenSettingsDTO(confGenSettingsDTO);

            jobStatusList.add(jobStatusToAdd);
        }
        return new ResponseEntity(jobStatusList, HttpStatus.OK);
    }
    
    /**
     * A non-numeric jobId makes new Long throw NumberFormatException instead of the ApiException
     * used for an unknown id.
     */
    @LogExecution
    @RequestMapping(value="/{jobId}/status", method=RequestMethod.GET)
    public @ResponseBody ResponseEntity<ConfGenJobStatusDTO> statusForId(@PathVariable("jobId") String jobId) throws ApiException{

        // Fetch the job's entry in the DB
        ConfgenJob confGenJob = confGenJobService.findByID(new Long(jobId));
        // An unknown id is reported as an ApiException before any status is computed.
        if (confGenJob == null) {
            throw new ApiException("The requested Job ID does not exist: " + jobId);
        }

        ConfgenJob.ConfgenType confgenType = confGenJob.getConfgenType();
        // A job without a stored type reports "n/a", as in statusesForUser.
        ConfgenSettingsDTO confGenSettingsDTO = new ConfgenSettingsDTO(confgenType != null ? confgenType.toString() : "n/a",
                        confGenJob.getEnergyWindow(),
                        confGenJob.isEnumNitrogen(),
                        confGenJob.isEnumRing(),
                        confGenJob.isGenerateCoords(),
                        confGenJob.isIncludeInput(),
                        confGenJob.getMaxConfs(),
                        confGenJob.getMaxFragmentBuildTime(),
                        confGenJob.getMaxPoolSize(),
                        confGenJob.getRmsThreshold(),
                        confGenJob.isSkipIf3DCoordsExist(),
                        confGenJob.getTimeout(),
                        confGenJob.isTorsionDrive(),
                        confGenJob.getNameProperty());

        // The parser's status gets the stored settings attached before it is returned.
        ConfGenJobStatusDTO confGenJobStatusDTO = confGenOutputParser.createCurrentConfgenJobStatusDTO(confGenJob);
        confGenJobStatusDTO.setConfgenSettingsDTO(confGenSettingsDTO);

        return new ResponseEntity(confGenJobStatusDTO, HttpStatus.OK);
    }

    /**
     * Terminates every chunk that is still queued or running, and fails when there is none.
     */
    @LogExecution
    @RequestMapping(value="/{jobId}/cancel", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<String> cancel(@PathVariable("jobId") String jobId) throws ApiException{

        // Fetch the job's entry in the DB
        ConfgenJob confGenJob = confGenJobService.findByID(new Long(jobId));
        if (confGenJob == null) {
            throw new ApiException("The requested Job ID does not exist: " + jobId);
        }
        // A job already flagged as canceled is rejected before the scheduler is asked anything.
        if (confGenJob.isCanceled()) {
            throw new ApiException("Job has already been canceled previously!");
        }

        // Get the corresponding scheduler jobs (in general more than one job if job submission splitting is active)
        boolean pendingJob = false;	   // this is true when at least one or more scheduler jobs still pending/running
        // A split job has one execution per chunk, and each one is checked on its own.
        List<GridExecution> confGenGridExecutions = confGenJob.getGridExecutions();
        
        for (GridExecution confGenGridExecution : confGenGridExecutions) {
            // find out whether it is running or pending and to be canceled or not
            String status = "not available";
            // If the status query fails, the status stays "not available", so that chunk counts as
            // not pending and is not terminated.
            try{
                status = clusterExecutor.getJobProgramStatus(confGenGridExecution.getSchedulerId().toString());
            } 
            catch(ClusterExecutorException exception) {
                log.error(exception.getMessage());
            }

            // Only queued-active or running chunks are terminated; chunks in any other state are
            // left alone.
            if (status.equals(JobProgramStatusStrings.QUEUED_ACTIVE.toString()) ||
                            status.equals(JobProgramStatusStrings.RUNNING.toString())) {
                pendingJob = true;
                
                // ok, scheduler job is still pending or running, so send the command to cancel it
                try {
                    clusterExecutor.terminateJob(confGenGridExecution.getSchedulerId().toString());
                }
                catch(ClusterExecutorException ex){
                    log.warn("Could not cancel job: Scheduler ID=" + confGenGridExecution.getSchedulerId());
                    // A failed termination stops the loop at once: chunks terminated before it
                    // stay terminated, later ones are not touched, and the job is not marked
                    // canceled.
                    throw new ApiException("Could not cancel a running or pending schedler job: ID=" + confGenGridExecution.getSchedulerId() + ". Please inform an administrator.");
                }
            }
            // no need to send the command if job was already finished/error'ed/...
        }

        // Requested cancel even though all jobs are finished
        if ( !pendingJob ) {
            // With no queued or running chunk, nothing was terminated and the job is not saved.
            throw new ApiException("The requested job ID is not associated with any currently pending or running scheduler jobs. Therefore none have been canceled.");
        }

        // Update job passively in DB to accelerate feedback (don't wait for asynchronous check in next update)
        confGenOutputParser.createCurrentConfgenJobStatusDTO(confGenJob);
        // The parser runs before the status is set, so the saved job ends up as FINISHED_CANCELED
        // whatever the parser computed.
        confGenJob.setJobStatus(JobStatus.FINISHED_CANCELED);
        confGenJobService.saveConfgenJob(confGenJob);


        return new ResponseEntity("Job successfully canceled.", HttpStatus.OK);
    }

    /**
     * Deletes the job's directory and its row, first terminating its scheduler jobs if progress is
     * below 100 percent.
     */
    @LogExecution
    @RequestMapping(value="/{jobId}", method = RequestMethod.DELETE)
    public @ResponseBody ResponseEntity<ConfGenJobStatusDTO> delete(@PathVariable("jobId") String jobId) throws ApiException{

        // Fetch the job's entry in the DB
        ConfgenJob confGenJob = confGenJobService.findByID(new Long(jobId));
        if (confGenJob == null) {
            throw new ApiException("The requested Job ID does not exist: " + jobId);
        }

        // Terminate scheduler jobs if not finished
        ConfGenJobStatusDTO jobStatus = confGenOutputParser.createCurrentConfgenJobStatusDTO(confGenJob);
        // Below 100 percent, every chunk is sent a terminate whatever its own state; a failed
        // termination is logged and deletion goes on.
        if(jobStatus.getProgressPercent() < 100) {  
            List<GridExecution> confGenGridExecutions = confGenJob.getGridExecutions();

            for (GridExecution confGenGridExecution : confGenGridExecutions) {
                try{
                    clusterExecutor.terminateJob(confGenGridExecution.getSchedulerId().toString());
                    // The returned status shows cancellation as soon as any one termination
                    // succeeds.
                    jobStatus.setErrorMessage("Job canceled on purpose");
                    jobStatus.setJobState(JobStatusDTO.JobState.FINISHED_CANCELED);
                }
                catch(ClusterExecutorException e) {
                    log.warn("Could not cancel scheduler job: ID=" + confGenGridExecution.getSchedulerId());
                }
            }
        }

        // delete the entire job (input files, output database, DB entries..) from the cluster
        try {
            // The directory is deleted before the row; an IOException stops this step before the
            // row is deleted, so the job stays listed.
            FileUtils.deleteDirectory(new File(confGenJob.getDirectory()));
            confGenJobService.deleteConfgenJob(new Long(jobId));
        } catch(NumberFormatException | IOException  e) {
            throw new ApiException("Failed to delete directory: " + e.getMessage());
        }

        // The response is the status snapshot taken before deletion, changed by the terminate
        // loop.
        return new ResponseEntity(jobStatus, HttpStatus.OK);
    }
    
    /**
     * Returns the processor count, maximum chunk size and priority currently set in the settings;
     * the chunk size is the same field that confgen reads to decide on splitting.
     */
    @LogExecution
    @RequestMapping(value="/submissionDetails", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<ConfGenSubmissionDetailsDTO> getConfGenSubmissionDetails() {
        // create the dto that always will offer the parameters stored in settings manager. Avoids hardcoding...
        ConfGenSubmissionDetailsDTO confGenSubmissionDetailsDTO = new ConfGenSubmissionDetailsDTO(
                        settingsManager.getSchedulerProcessorsPerConfGenJob(),
                        settingsManager.getJobSplittingMaxChunkSizeConfGen(),
                        settingsManager.getSchedulerPriority(),
                        "");  // empty string in this case
        
        return new ResponseEntity(confGenSubmissionDetailsDTO, HttpStatus.OK);
    }
    
    /**
     * With a user name, the user wildcard in each configured directory becomes that name; without
     * one it becomes the all-users wildcard, so every user's matching directories are searched.
     */
    @LogExecution
    @RequestMapping(value={"/{userName}/input", "/input"}, method=RequestMethod.GET)
    public @ResponseBody ResponseEntity<ConfGenRemoteInputFilesDTO> getRemoteInputFiles(@PathVariable(required = false) String userName) {

        // get a converted list of suitable paths to check.
        List<String> confGenInputDirs = settingsManager.getConfgenInputDirectories();

        // A LinkedHashSet removes directories that several patterns resolve to, and keeps them in
        // configuration order.
        Set<String> dirsToConsider = new LinkedHashSet<>();
        for (String directoryPath : confGenInputDirs) {
            String replacedUserPath = directoryPath.replace(PathUtils.WILDCARD_USER, userName == null ? PathUtils.WILDCARD_ALL : userName);
            dirsToConsider.addAll(PathUtils.resolveWildcards(replacedUserPath));
        }

        Set<String> filePathsToReturn = new LinkedHashSet<>();
        for (String directoryPath : dirsToConsider) {
            File directory = new File(directoryPath);
            // Resolved directories that do not exist are skipped rather than reported.
            if (!directory.exists()) {
                continue;
            }
            // The allowed extensions are the toString values of the input type constants, and
            // subdirectories are included only when the recursive setting is on.
            Collection<File> files = FileUtils.listFiles(directory, Arrays.stream(ConfgenJob.ConfGenInputType.values()).map(type -> type.toString()).toArray(String[]::new), settingsManager.isConfgenInputDirectoriesRecursive() );
            for (File remoteConfgenInputFile : files) {
                filePathsToReturn.add(remoteConfgenInputFile.getAbsolutePath());
            }
        }

       // Absolute paths are returned without duplicates, so a file reached through two configured
       // directories appears once.
       ConfGenRemoteInputFilesDTO confGenRemoteInputFilesDTO = new ConfGenRemoteInputFilesDTO();
       confGenRemoteInputFilesDTO.setRemoteInputFilePaths(filePathsToReturn);

       return new ResponseEntity(confGenRemoteInputFilesDTO, HttpStatus.OK);
     }

    /**
     * Accepts a file if its canonical path lies in any existing configured input directory, with
     * the user wildcard replaced by the all-users wildcard so every user's directory counts. With
     * recursion on, the file may sit at any depth below the directory but may not be the directory
     * itself; with it off, the file's direct parent must equal the directory. For example,
     * /in/a/b.sdf under the directory /in passes only when recursion is on. It returns false when
     * no directory matches or none of them exists.
     */
    private boolean isInConfgenInputDirectory(File file) throws IOException {
        java.nio.file.Path filePath = file.getCanonicalFile().toPath();
        java.nio.file.Path parentPath = filePath.getParent();
        boolean recursive = settingsManager.isConfgenInputDirectoriesRecursive();
        for (String directoryPath : settingsManager.getConfgenInputDirectories()) {
            String replacedUserPath = directoryPath.replace(PathUtils.WILDCARD_USER, PathUtils.WILDCARD_ALL);
            for (String resolvedPath : PathUtils.resolveWildcards(replacedUserPath)) {
                File directory = new File(resolvedPath);
                if (!directory.exists()) {
                    continue;
                }
                java.nio.file.Path dirPath = directory.getCanonicalFile().toPath();
                if (recursive ? (filePath.startsWith(dirPath) && !filePath.equals(dirPath)) : dirPath.equals(parentPath)) {
                    return true;
                }
            }
        }
        return false;
    }
}
