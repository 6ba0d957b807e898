package ilib.server;

import ilib.server.parser.ConfGenOutputParser;
import ilib.server.parser.ScreeningOutputParser;
import ilib.server.persistence.entity.ConfgenJob;
import ilib.server.persistence.entity.ScreeningJob;
import ilib.server.persistence.service.ConfgenJobService;
import ilib.server.persistence.service.ScreeningJobService;
import ilib.server.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Component containing scheduled tasks (based on Spring Task Scheduling).
 */
@Component
public class TaskScheduler {

    // Singleton components
    // *************************************************************************
    @Autowired
    SettingsManager settingsManager;
    @Autowired
    ScreeningJobService screeningJobService;
    @Autowired
    ConfgenJobService confgenJobService;
    @Autowired
    ScreeningOutputParser screeningOutputParser;
    @Autowired
    ConfGenOutputParser confGenOutputParser;


    // Logging
    // *************************************************************************    
    private static final Logger log = LogManager.getLogger(TaskScheduler.class);


    // Scheduled tasks
    // *************************************************************************    
    /**
     * Screening jobs are submitted to a cluster for processing. The status of
     * every running job is updated by parsing its output. This process is run
     * at minute 10 of every hour, so a job may be finished before its status
     * is updated.
     */    
    @Scheduled(cron = "0 10/50 * * * *")
    @Transactional
    public void updateScreeningJobs() {
        // The minute field 10/50 starts at 10 and steps by 50, so this runs only at minute 10 of
        // each hour.
        log.info("Status of screening jobs will now be updated according to their progress.");
        List<ScreeningJob> screeningJobs = screeningJobService.findRunningJobs();
        for(ScreeningJob screeningJob : screeningJobs) {
            // All jobs share one transaction, so an unchecked exception from one parse rolls back
            // every update and skips the remaining jobs.
            screeningOutputParser.updateScreeningJob(screeningJob);
        }
    }
    
    /**
     * Conformer generation jobs are submitted to a cluster for processing. The
     * status of every running job is updated by parsing its output. This process
     * is run every 20 minutes, so a job may be finished before its status is
     * updated.
     */    
    @Scheduled(cron = "0 0/20 * * * *")
    @Transactional
    public void updateConfGenJobs() {
        // Runs at minutes 0, 20 and 40, with the same all-or-nothing transaction as above.
        log.info("Status of confgen jobs will now be updated according to their progress.");
        List<ConfgenJob> runningConfGenJobs = confgenJobService.findRunningJobs();
        for(ConfgenJob confgenJob : runningConfGenJobs) {
            confGenOutputParser.updateConfGenJob(confgenJob);
        }
    }    

    /**
     * Moves job directories to a central place.
     * 
     * This method saves the destination directory in the field 'directory' of the ScreeningJob table.
     * The fact that this directory has been moved is stored in the field 'directoryMoved'.
     * 
     * This process is started once every hour.
     */    
    @Scheduled(cron = "0 0 * * * *")
    @Transactional
    public void moveJobDirectories() {
        // The setting is read on every run, so changing it takes effect at the next full hour.
        if(!settingsManager.isMoveFinishedJobs())
            return;
        log.info("Finished screening jobs will now be moved to the following directory: " + settingsManager.getFinishedJobsDirectory());
        List<ScreeningJob> screeningJobs = screeningJobService.findJobsToMove();
        for(ScreeningJob screeningJob : screeningJobs) {
            // The wildcard is matched as a regular expression; the user name is quoted, so '$' and
            // '\' in it are copied as they are.
            String destinationDirectory = settingsManager.getFinishedJobsDirectory().replaceAll(PathUtils.WILDCARD_USER, Matcher.quoteReplacement(screeningJob.getUser().getName()));
            try {
                File screeningJobDirectory = new File(screeningJob.getDirectory());                
                // Creates the destination if missing, and throws an IOException if it already
                // holds a directory of the same name.
                FileUtils.moveDirectoryToDirectory(screeningJobDirectory, new File(destinationDirectory), true);
                // The record changes only after the move succeeds, so a failed move leaves the
                // path and flag as they were.
                screeningJob.setDirectoryMoved(true);
                // Moving /tmp/run42 into /data/done stores /data/done/run42.
                screeningJob.setDirectory(destinationDirectory+"/"+screeningJobDirectory.getName());
                screeningJobService.saveScreeningJob(screeningJob);
            }
            catch(IOException e) {
                // Catching per job lets the remaining jobs still be moved.
                log.error("Could not move directory "+screeningJob.getDirectory()+" to destination directory "+destinationDirectory+":", e);
            }
        }
    }
    
    
}
