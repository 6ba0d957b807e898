package ilib.server;

import ilib.server.databases.LdbMonitor;
import ilib.server.persistence.entity.ConfGenStatistics;
import ilib.server.persistence.entity.ConfgenJob;
import ilib.server.persistence.entity.GridExecution;
import ilib.server.persistence.entity.JobStatus;
import ilib.server.persistence.service.ConfGenStatisticsService;
import ilib.server.persistence.service.ConfgenJobService;
import ilib.server.utils.CommandLineUtils;
import ilib.server.utils.ExceptionHandling;
import ilib.server.utils.IdbMergerException;
import ilib.server.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;
import javax.transaction.Transactional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class AsyncTaskHandler {

  private static final Logger log = LogManager.getLogger(AsyncTaskHandler.class);

  @Autowired
  private SettingsManager settingsManager;

  @Autowired
  private LdbMonitor ldbMonitor;

  @Autowired
  private CommandLineUtils commandLineUtils;

  @Autowired
  private PathUtils pathUtils;

  @Autowired
  private ConfGenStatisticsService confGenStatisticsService;

  @PersistenceContext
  EntityManager entityManager;

  @Autowired
  private ConfgenJobService confgenJobService;

  /**
   * Internal method that parses summary information from log files.
   *
   * @param confgenJob the conformer generation job
   */
  private ConfGenStatistics parseConfGenStatistics(ConfgenJob confgenJob) {
    // Totals are summed over all subjobs, so one statistics object covers the whole job.
    List<GridExecution> confgenGridExecutions = confgenJob.getGridExecutions();
    ConfGenStatistics confGenStatistics = new ConfGenStatistics();
    confGenStatistics.setConfgenJob(confgenJob);

    // Go through each subjob and parse its non-error log file, starting from the end.
    for (GridExecution confgenGridExecution : confgenGridExecutions) {
      File nonErrorLogFile =
          new File(pathUtils.getNonErrorLogOutputFileForId(confgenJob, confgenGridExecution.getFileIdentifier()));
      // A subjob whose log cannot be opened or read is logged and skipped, and the totals then
      // cover only the remaining subjobs.
      try (ReversedLinesFileReader reversedLinesFileReader =
          new ReversedLinesFileReader(nonErrorLogFile, Charset.defaultCharset())) {
        // Lines are read from the end of the file. Each count is the text after the first ": ", so
        // "Molecules inserted: 250" adds 250.
        String currLine = reversedLinesFileReader.readLine();
        while (currLine != null) {
          // Reading of this log stops at the "Import errors" line, so matching lines above it in
          // the file are never counted.
          if (currLine.startsWith("Import errors")) {
            confGenStatistics.setImportFailed(
                confGenStatistics.getImportFailed() + Integer.parseInt(currLine.split(": ")[1]));
            break;
          }
          if (currLine.startsWith("Molecules inserted")) {
            confGenStatistics.setInsertedEntries(
                confGenStatistics.getInsertedEntries() + Integer.parseInt(currLine.split(": ")[1]));
          }
          if (currLine.startsWith("Molecules updated")) {
            confGenStatistics.setUpdatedEntries(
                confGenStatistics.getUpdatedEntries() + Integer.parseInt(currLine.split(": ")[1]));
          }
          if (currLine.startsWith("Molecules retained")) {
            confGenStatistics.setRetainedEntries(
                confGenStatistics.getRetainedEntries() + Integer.parseInt(currLine.split(": ")[1]));
          }
          if (currLine.startsWith("Molecules dropped")) {
            confGenStatistics.setDroppedEntries(
                confGenStatistics.getDroppedEntries() + Integer.parseInt(currLine.split(": ")[1]));
          }
          if (currLine.startsWith("Removed duplicates")) {
            confGenStatistics.setRemovedDuplicates(
                confGenStatistics.getRemovedDuplicates() + Integer.parseInt(currLine.split(": ")[1]));
          }
          if (currLine.startsWith("Conformation Generation failed")) {
            confGenStatistics.setConfGenFailed(
                confGenStatistics.getConfGenFailed() + Integer.parseInt(currLine.split(": ")[1]));
          }
          // Only the part before the first "s" is parsed, so "Execution time: 12.5s" adds 12.5
          // seconds.
          if (currLine.startsWith("Execution time")) {
            confGenStatistics.setExecutionTime(confGenStatistics.getExecutionTime()
                + Float.parseFloat(currLine.split(": ")[1].split("s")[0]));
          }

          currLine = reversedLinesFileReader.readLine();
        }
      } catch (IOException e) {
        log.error("Failed to parse statistics of finished conformer generation job. ", e);
      }
    }

    return confGenStatistics;
  }

  @Async
  @ExceptionHandling(
      errorMessage = "Post-processing conformer generation job %s failed. Likely because it was already done before.")
  @Transactional
  public void finishConfGenJob(Long confGenJobId) {
    ConfgenJob confGenJob = confgenJobService.findByID(confGenJobId);

    // Lock the job exclusively and re-read it, so that post-processing cannot be started twice: a
    // second call either does not get the lock or, once the first has committed, reads the status
    // that the first left.
    try {
      // Any failure to get the lock ends the call without post-processing.
      entityManager.refresh(confGenJob, LockModeType.PESSIMISTIC_WRITE);
    } catch (Exception e) {
      log.info(String
          .format("Conformer generation job %s is already locked. Cannot start post-processing twice.",
              confGenJob.getName()));
      return;
    }

    // Only jobs still in POST_PROCESSING go on; any other status leaves the job untouched.
    if (!confGenJob.getJobStatus().equals(JobStatus.POST_PROCESSING)) {
      return;
    }

    // Wait for 10 seconds before reading the results.
    try {
      Thread.sleep(10000);
    } catch (InterruptedException e) {
      // An interrupted wait is only logged, and parsing still runs on the logs as they are.
      log.error(e);
    }

    // Parse summary information from the log files.
    ConfGenStatistics confGenStatistics = parseConfGenStatistics(confGenJob);

    // Persist the confgen statistics for the job.
    confGenStatisticsService.saveConfGenStatistics(confGenStatistics);

    confGenJob.setConfGenStatistics(confGenStatistics);

    File newFile;
    // If the results are merged, the target is named after the output database.
    if(settingsManager.isMergeConfGenDatabases()) {
      newFile = new File(settingsManager.getJobConfgenDatabasesDirectory() + "/" + confGenJob.getOutputDatabaseName());
    } else {
      // If it is not merged, we strip the extension of the output database name and use it as directory name.
      newFile = new File(settingsManager.getJobConfgenDatabasesDirectory() + "/" + FilenameUtils.removeExtension(confGenJob.getOutputDatabaseName()));
    }

    // To avoid name conflicts, we count up the index in case two (or more) jobs have the same name.
    int i = 1;
    // The base name is taken once, so prefixes do not stack: if "out.ldb" exists, "1_out.ldb" is
    // tried, then "2_out.ldb", and so on.
    String baseName = newFile.getName();
    while (newFile.exists()) {
      newFile = new File(settingsManager.getJobConfgenDatabasesDirectory() + "/" + i + "_" + baseName);
      i++;
    }

    // Paths keep the order of the grid executions, which also sets the chunk numbering when
    // moving.
    List<String> subJobLdbPaths = new ArrayList<String>();
    for (GridExecution confGenGridExecution : confGenJob.getGridExecutions()) {
      subJobLdbPaths.add(pathUtils.getConfgenOutputFile(confGenJob, confGenGridExecution.getFileIdentifier()));
    }

    // This way, we actually merge the results of multiple subjobs together in one ldb.
    if (settingsManager.isMergeConfGenDatabases()) {
      mergeChunks(confGenJob, newFile, subJobLdbPaths);
      // If not merged, then we move the subjob's ldbs to a specified location.
    } else {
      moveChunks(confGenJob, newFile, subJobLdbPaths);
    }

    // Saves the job with the status set by mergeChunks or moveChunks. A NoSuchAlgorithmException
    // there leaves the status at POST_PROCESSING.
    confgenJobService.saveConfgenJob(confGenJob);
  }

  /**
   * Merge multiple chunks of ligand databases into one ligand database.
   */
  private void mergeChunks(ConfgenJob confGenJob, File newFile, List<String> subJobLdbPaths) {
    try {
      // Only the file name is passed, not the directory from the settings.
      if (!commandLineUtils.mergeLdbDatabases(subJobLdbPaths, newFile.getName())) {
        throw new IdbMergerException("idbmerger did not report success for " + newFile.getName());
      }

      confGenJob.setJobStatus(JobStatus.FINISHED_SUCCESS);

      // Re-init ldb monitor.
      ldbMonitor.hardRefresh();
    } catch (IdbMergerException e) {
      confGenJob.setJobStatus(JobStatus.FINISHED_ERROR);
      log.error("Error merging re-confgen results with idbmerger: ", e);
    } catch (NoSuchAlgorithmException e) {
      log.error(e);
    } catch (IOException e) {
      log.error("Could not refresh database list after finishing confGen job: " + confGenJob.getName(),
          e);
    }
  }

  /**
   * Move multiple chunks of ligand databases into one ligand dabase directory in the job confgen directory.
   */
  private void moveChunks(ConfgenJob confGenJob, File newFile, List<String> subJobLdbPaths) {
    // Number each chunk to avoid name conflicts.
    int chunkNumber = 1;
    try {

      for (String subJobLdbPath : subJobLdbPaths) {
        // In the unmerged case newFile has no extension, e.g. directory "out" receives
        // "out_chunk1.ldb", "out_chunk2.ldb", and so on.
        String subJobLdbBaseName = FilenameUtils.getBaseName(newFile.getName());
        File destination = new File(newFile.getAbsolutePath() + "/" + subJobLdbBaseName + "_chunk" + (chunkNumber++) + ".ldb");
        FileUtils.moveDirectory(new File(subJobLdbPath), destination);
      }

      confGenJob.setJobStatus(JobStatus.FINISHED_SUCCESS);

      // Re-init ldb monitor.
      ldbMonitor.hardRefresh();
    } catch (IOException e) {
      // Chunks moved before the failure stay at the destination, and the rest remain at their
      // subjob paths.
      confGenJob.setJobStatus(JobStatus.FINISHED_ERROR);
      confGenJob.setErrorMessage(String.format("Could not move result chunks to specified location at %s: %s", newFile.getAbsolutePath(), e.getMessage()));
      log.error("Could not move ldb directories of confGen job: " + confGenJob.getName(),
          e);
    } catch (NoSuchAlgorithmException e) {
      log.error(e);
    }
  }
}
