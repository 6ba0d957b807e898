/*
 * Holds the server's configuration as a Spring bean whose fields are filled from property
 * placeholders, plus getters and setters that let other code read or override each value. The four
 * tool-path getters prefer an explicitly configured path and otherwise build one by joining the
 * configured base directory with a fixed tool name. Once injection is complete, postConstruct can
 * run the path checks in SettingsTester, which read every value back through these getters.
 * Setters change the shared bean in place and nothing here synchronizes them, so any caller that
 * reads a value afterwards sees the change.
 */
package ilib.server;

import java.io.File;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring creates one shared instance by default, so every component that injects this class reads
 * and writes the same field values.
 */
@Component
public class SettingsManager {
    /**
     * File names appended to the ligandscout base directory when no per-tool executable path is
     * configured; see createExecutablePath.
     */
    private static final String EXECUTABLE_ISCREEN = "iscreen";
    private static final String EXECUTABLE_LIBSIZE = "libsize";
    private static final String EXECUTABLE_IDBGEN = "idbgen";
    private static final String EXECUTABLE_IDBMERGER = "idbmerger";

    /**
     * Placeholders without a ":" default must be present in the configuration, otherwise Spring
     * cannot resolve them and creating this bean fails at startup.
     */
    @Value("${iscreen.amount.cores}")
    private int iscreenAmountCores;
    @Value("${ligandscout.path}")
    private String ligandscoutPath;
    /**
     * The trailing colon supplies an empty default, which getIscreenExecutablePath treats as
     * "derive the path from ligandscoutPath"; the other three executable paths follow the same
     * rule.
     */
    @Value("${iscreen.path.executable:}")
    private String iscreenExecutablePath;
    @Value("${idbgen.path.executable:}")
    private String idbgenExecutablePath;
    @Value("${iscreen.memory}")
    private int iscreenMemory;
    @Value("${libsize.path.executable:}")
    private String libSizeExecutablePath;
    @Value("${idbmerger.path.executable:}")
    private String idbmergerExecutablePath;
    @Value("${idbgen.memory}")
    private int idbgenMemory;
    @Value("${idbgen.memory.slaves}")
    private int idbgenMemorySlaves;
    @Value("${job.screening.directory}")
    private String screeningJobDirectory;
    @Value("${job.confgen.directory}")
    private String confgenJobDirectory;
    /**
     * The property text is placed inside quotes as a SpEL string literal and handed to
     * Arrays.asList, so the result is a fixed-size list: add or remove on it throws, and replacing
     * the list goes through setConfgenInputDirectories.
     */
    @Value("#{T(java.util.Arrays).asList('${job.confgen.input.directories}')}")
    private List<String> confgenInputDirectories;
    @Value("${job.confgen.input.recursive}")
    private boolean confgenInputDirectoriesRecursive;
    @Value("${scheduler}")
    private String scheduler;
    @Value("${scheduler.number.processors.screening}")
    private int schedulerProcessorsPerScreeningJob;
    @Value("${scheduler.number.processors.confgen}")
    private int schedulerProcessorsPerConfGenJob;
    @Value("${scheduler.priority}")
    private int schedulerPriority;
    @Value("${scheduler.sge.parallel.environment}")
    private String sgeParallelEnvironment;
    @Value("${scheduler.sge.queue}")
    private String sgeQueue;
    @Value("${scheduler.sge.option.string}")
    private String sgeOptionString;
    @Value("${scheduler.slurm.option.string}")
    private String slurmOptionString;
    @Value("${scheduler.slurm.partition}")
    private String slurmPartition;
    @Value("${job.splitting.max.chunk.size}")
    private int jobSplittingMaxChunkSize;
    @Value("${job.splitting.max.chunk.size.confgen}")
    private int jobSplittingMaxChunkSizeConfGen;
    @Value("${merge.confgen.databases}")
    private boolean mergeConfGenDatabases;
    @Value("${move_finished_jobs}")
    private boolean moveFinishedJobs;
    @Value("${finished_jobs_directory}")
    private String finishedJobsDirectory;
    @Value("${job.confgen.databases.directory}")
    private String jobConfgenDatabasesDirectory;
    @Value("${ldb.directories.upload}")
    private String ldbUploadDirectory;
    /**
     * Splits on commas and absorbs surrounding whitespace, so a value of "a , b,c" becomes the
     * three entries "a", "b" and "c".
     */
    @Value("#{'${ldb.directories}'.split('\\s*,\\s*')}")
    private List<String> ldbDirectoriesToMonitor;
    @Value("${ldb.directories.monitoring.recursive}")
    private boolean ldbMonitoringRecursive;
    @Value("${testing.skip}")
    private boolean skipTesting;
    @Value("${testing.paths}")
    private boolean testPaths;
    @Value("${testing.scheduler}")
    private boolean testScheduler;
    @Value("${testing.quit-on-error}")
    private boolean testingQuitOnError;
    @Value("${logging.directory}")
    private String loggingDirectory;
    @Value("${logging.allow.download}")
    private boolean allowLogFileDownload;

    @PostConstruct
    private void postConstruct() {
        if(!isSkipTesting() && isTestPaths()) {
            SettingsTester settingsTester = new SettingsTester(this);
            settingsTester.runPathTests();
        }
    }

    /**
     * Read by SettingsTester.processTestResult to decide whether a failed check shuts the JVM down
     * or is only reported.
     */
    public boolean isTestingQuitOnError() {
        return testingQuitOnError;
    }

    public void setTestingQuitOnError(boolean testingQuitOnError) {
        this.testingQuitOnError = testingQuitOnError;
    }

    public boolean isSkipTesting() {
        return skipTesting;
    }

    public void setSkipTesting(boolean skipTesting) {
        this.skipTesting = skipTesting;
    }

    public boolean isTestPaths() {
        return testPaths;
    }

    public void setTestPaths(boolean testPaths) {
        this.testPaths = testPaths;
    }

    public boolean isTestScheduler() {
        return testScheduler;
    }

    public void setTestScheduler(boolean testScheduler) {
        this.testScheduler = testScheduler;
    }

    public List<String> getLdbDirectoriesToMonitor() {
        return ldbDirectoriesToMonitor;
    }

    public void setLdbDirectoriesToMonitor(List<String> ldbDirectoriesToMonitor) {
        this.ldbDirectoriesToMonitor = ldbDirectoriesToMonitor;
    }

    public boolean isLdbMonitoringRecursive() {
        return ldbMonitoringRecursive;
    }

    public void setLdbMonitoringRecursive(boolean ldbMonitoringRecursive) {
        this.ldbMonitoringRecursive = ldbMonitoringRecursive;
    }

    public String getJobConfgenDatabasesDirectory() {
        return jobConfgenDatabasesDirectory;
    }

    public void setJobConfgenDatabasesDirectory(String jobConfgenDatabasesDirectory) {
        this.jobConfgenDatabasesDirectory = jobConfgenDatabasesDirectory;
    }

    public boolean isMoveFinishedJobs() {
        return moveFinishedJobs;
    }

    public void setMoveFinishedJobs(boolean moveFinishedJobs) {
        this.moveFinishedJobs = moveFinishedJobs;
    }

    public String getFinishedJobsDirectory() {
        return finishedJobsDirectory;
    }

    public void setFinishedJobsDirectory(String finishedJobsDirectory) {
        this.finishedJobsDirectory = finishedJobsDirectory;
    }

    public int getJobSplittingMaxChunkSize() {
        return jobSplittingMaxChunkSize;
    }

    public int getJobSplittingMaxChunkSizeConfGen() {
        return jobSplittingMaxChunkSizeConfGen;
    }

    public void setJobSplittingMaxChunkSizeConfGen(int jobSplittingMaxChunkSizeConfGen) {
        this.jobSplittingMaxChunkSizeConfGen = jobSplittingMaxChunkSizeConfGen;
    }

    public void setJobSplittingMaxChunkSize(int jobSplittingMaxChunkSize) {
        this.jobSplittingMaxChunkSize = jobSplittingMaxChunkSize;
    }

    public int getIscreenAmountCores() {
        return iscreenAmountCores;
    }

    public String getIscreenExecutablePath() {
        // A null value can only come from the setter, because the property default is empty; both
        // null and empty fall through to the derived path.
        if(iscreenExecutablePath != null && !iscreenExecutablePath.isEmpty()) return iscreenExecutablePath;
        // For example, with ligandscoutPath "/opt/ls" and a blank iscreen path, this returns
        // "/opt/ls/iscreen" on a system whose separator is "/".
        return createExecutablePath(getLigandscoutPath(), EXECUTABLE_ISCREEN);
    }

    public int getIscreenMemory() {
        return iscreenMemory;
    }

    public String getScreeningJobDirectory() {
        return screeningJobDirectory;
    }

    public int getSchedulerProcessorsPerScreeningJob() {
        return schedulerProcessorsPerScreeningJob;
    }

    public String getSgeParallelEnvironment() {
        return sgeParallelEnvironment;
    }

    public int getSchedulerPriority() {
        // Callers always get a non-negative value, e.g. a configured -5 is returned as 5;
        // Integer.MIN_VALUE is the exception, since Math.abs returns it unchanged.
        return Math.abs(schedulerPriority);
    }

    public void setSchedulerPriority(int schedulerPriority) {
        this.schedulerPriority = schedulerPriority;
    }

    /**
     * Writes the same field as setIscreenAmountCores, so both setters change what
     * getIscreenAmountCores returns.
     */
    public void setAmountCores(int amountCores) {
        this.iscreenAmountCores = amountCores;
    }

    public void setIscreenAmountCores(int iscreenAmountCores) {
        this.iscreenAmountCores = iscreenAmountCores;
    }

    public void setIscreenExecutablePath(String iscreenExecutablePath) {
        this.iscreenExecutablePath = iscreenExecutablePath;
    }

    public void setIscreenMemory(int iscreenMemory) {
        this.iscreenMemory = iscreenMemory;
    }

    public void setScreeningJobDirectory(String screeningJobDirectory) {
        this.screeningJobDirectory = screeningJobDirectory;
    }

    public void setSchedulerProcessorsPerScreeningJob(int schedulerProcessorsPerScreeningJob) {
        this.schedulerProcessorsPerScreeningJob = schedulerProcessorsPerScreeningJob;
    }

    public void setSgeParallelEnvironment(String sgeParallelEnvironment) {
        this.sgeParallelEnvironment = sgeParallelEnvironment;
    }

    public String getLibSizeExecutablePath() {
        // Same fallback as the iscreen path: only a non-null, non-empty configured value is used
        // as is.
        if(libSizeExecutablePath != null && !libSizeExecutablePath.isEmpty()) return libSizeExecutablePath;
        return createExecutablePath(getLigandscoutPath(), EXECUTABLE_LIBSIZE);
    }

    public boolean isMergeConfGenDatabases() {
        return mergeConfGenDatabases;
    }

    public void setMergeConfGenDatabases(boolean mergeConfGenDatabases) {
        this.mergeConfGenDatabases = mergeConfGenDatabases;
    }

    public void setLibSizeExecutablePath(String libSizeExecutablePath) {
        this.libSizeExecutablePath = libSizeExecutablePath;
    }

    public String getSgeOptionString() {
        return sgeOptionString;
    }

    public void setSgeOptionString(String sgeOptionString) {
        this.sgeOptionString = sgeOptionString;
    }

    public String getSgeQueue() {
        return sgeQueue;
    }

    public void setSgeQueue(String sgeQueue) {
        this.sgeQueue = sgeQueue;
    }

    public String getConfgenJobDirectory() {
        return confgenJobDirectory;
    }

    public void setConfgenJobDirectory(String confgenJobDirectory) {
        this.confgenJobDirectory = confgenJobDirectory;
    }

    public String getIdbgenExecutablePath() {
        // Same fallback rule, deriving "<ligandscoutPath>/idbgen" when no explicit path is set.
        if(idbgenExecutablePath != null && !idbgenExecutablePath.isEmpty()) return idbgenExecutablePath;
        return createExecutablePath(getLigandscoutPath(), EXECUTABLE_IDBGEN);
    }

    public void setIdbgenExecutablePath(String idbgenExecutablePath) {
        this.idbgenExecutablePath = idbgenExecutablePath;
    }

    public int getSchedulerProcessorsPerConfGenJob() {
        return schedulerProcessorsPerConfGenJob;
    }

    public void setSchedulerProcessorsPerConfGenJob(int schedulerProcessorsPerConfGenJob) {
        this.schedulerProcessorsPerConfGenJob = schedulerProcessorsPerConfGenJob;
    }

    public String getIdbmergerExecutablePath() {
        // Same fallback rule, deriving "<ligandscoutPath>/idbmerger" when no explicit path is set.
        if(idbmergerExecutablePath != null && !idbmergerExecutablePath.isEmpty()) return idbmergerExecutablePath;
        return createExecutablePath(getLigandscoutPath(), EXECUTABLE_IDBMERGER);
    }

    public void setIdbmergerExecutablePath(String idbmergerExecutablePath) {
        this.idbmergerExecutablePath = idbmergerExecutablePath;
    }

    public int getIdbgenMemory() {
        return idbgenMemory;
    }

    public void setIdbgenMemory(int idbgenMemory) {
        this.idbgenMemory = idbgenMemory;
    }

    public int getIdbgenMemorySlaves() {
        return idbgenMemorySlaves;
    }

    public void setIdbgenMemorySlaves(int idbgenMemorySlaves) {
        this.idbgenMemorySlaves = idbgenMemorySlaves;
    }

    public String getScheduler() {
        return scheduler;
    }

    public void setScheduler(String scheduler) {
        this.scheduler = scheduler;
    }

    public String getLdbUploadDirectory() {
        return ldbUploadDirectory;
    }

    public void setLdbUploadDirectory(String ldbUploadDirectory) {
        this.ldbUploadDirectory = ldbUploadDirectory;
    }

    public String getSlurmOptionString() {
        return slurmOptionString;
    }

    public void setSlurmOptionString(String slurmOptionString) {
        this.slurmOptionString = slurmOptionString;
    }

    public String getSlurmPartition() {
        return slurmPartition;
    }

    public void setSlurmPartition(String slurmPartition) {
        this.slurmPartition = slurmPartition;
    }

    public String getLoggingDirectory() {
        return loggingDirectory;
    }

    public boolean isAllowLogFileDownload() {
        return allowLogFileDownload;
    }

    public List<String> getConfgenInputDirectories() {
        return confgenInputDirectories;
    }

    public void setConfgenInputDirectories(List<String> confgenInputDirectories) {
        this.confgenInputDirectories = confgenInputDirectories;
    }

    public boolean isConfgenInputDirectoriesRecursive() {
        return confgenInputDirectoriesRecursive;
    }

    public void setConfgenInputDirectoriesRecursive(boolean confgenInputDirectoriesRecursive) {
        this.confgenInputDirectoriesRecursive = confgenInputDirectoriesRecursive;
    }

    public String getLigandscoutPath() {
        return ligandscoutPath;
    }

    public void setLigandscoutPath(String ligandscoutPath) {
        this.ligandscoutPath = ligandscoutPath;
    }

    /**
     * Adds the platform separator only when the folder lacks one, so "/opt/ls" and "/opt/ls/" both
     * give "/opt/ls/iscreen". A null folder, possible only through setLigandscoutPath, makes
     * endsWith throw NullPointerException.
     */
    private String createExecutablePath(String folder, String executable) {
        folder = folder.endsWith(File.separator)?folder:folder + File.separator;
        return folder + executable;
    }
}
