/*
 * Builds the file-system paths used for screening and conformer-generation jobs, unpacks uploaded
 * zip archives into a folder, and expands "*" wildcards in directory paths. The per-job helpers
 * join a job's directory, an optional sub-job folder and a fixed file name with "/"; the two
 * id-based helpers start from the absolute form of a configured base directory instead.
 * resolveWildcards lists the folder before the first "*" and hands the remaining segments to
 * expandWildcardLevels, which descends one segment per level and collects the directories where
 * the last segment matches.
 */
package ilib.server.utils;

import ilib.server.SettingsManager;
import ilib.server.persistence.entity.ConfgenJob;
import ilib.server.persistence.entity.Job;
import ilib.server.persistence.entity.ScreeningJob;
import ilib.server.persistence.service.ScreeningJobService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class PathUtils {

    public static String WILDCARD_USER = "<user>";
    public static String WILDCARD_ALL = "*";

    @Autowired
    ScreeningJobService screeningJobService;

    @Autowired
    SettingsManager settingsManager;

    public String getAdvancedPropertiesFilePathForConfGenJob(ConfgenJob confgenJob) {
        return confgenJob.getDirectory() + "/" + "advanced.properties";
    }

    /**
     * For id 42 the result is the configured base made absolute, followed by "/job_42"; no
     * directory is created here.
     */
    public String getConfgenJobDirectoryPathForId(Long jobId) {
        File baseDirectory = new File(settingsManager.getConfgenJobDirectory());
        return baseDirectory.getAbsolutePath() + "/" + "job_" + jobId;
    }

    public String getConfgenOutputFile(Job confGenJob, String subJobFolderName) {
        return confGenJob.getDirectory() + "/" + subJobFolderName + "/" + "results.ldb";
    }

    public String getErrorAndProgressOutputFileForId(Job job, String subJobFolderName) {
        return job.getDirectory() + "/" + subJobFolderName + "/" + "errors-and-progress-report.txt";
    }

    public String getHitlistFilePathForId(Job job, String subJobFolderName) {
        return job.getDirectory() + "/" + subJobFolderName + "/" + "result-hitlist.sdf";
    }

    /**
     * The input type decides the file name; the passed filename is used only when the type is none
     * of SDF, MOL2 or SMI. For an SMI job the result is the job directory plus "/molecules.smi".
     */
    public String createInputMoleculeFilePathForConfGenJob(ConfgenJob confgenJob, String filename) {

        switch (confgenJob.getInputType()) {
            case SDF:
                filename = "molecules.sdf";
                break;
            case MOL2:
                filename = "molecules.mol2";
                break;
            case SMI:
                filename = "molecules.smi";
                break;
            default:
                break;
        }

        return confgenJob.getDirectory() + "/" + filename;
    }

    public String getJobDirectoryPathForId(Long jobId) {
        File baseDirectory = new File(settingsManager.getScreeningJobDirectory());
        return baseDirectory.getAbsolutePath() + "/" + "job_" + jobId;
    }

    public String getNonErrorLogOutputFileForId(Job job, String subJobFolderName) {
        return job.getDirectory() + "/" + subJobFolderName + "/" + "non-error-log.txt";
    }

    public String getConfGenFailedLogFileForId(Job job, String subJobFolderName) {
        return job.getDirectory() + "/" + subJobFolderName + "/" + "results-failed.log";
    }

    public String getPbsSubmitFilePathForJob(Job job, String subJobFolderName) {
        return job.getDirectory() + "/" + subJobFolderName + "/" + "pbs.submit";
    }

    public String getSlurmSubmitFilePathForJob(Job job, String subJobFolderName) {
        return job.getDirectory() + "/" + subJobFolderName + "/" + "slurm.submit";
    }

    public String getPharmacophoreFilePathForScreeningJob(ScreeningJob screeningJob) {
        return screeningJob.getDirectory() + "/" + "pharmacophores.pmz";
    }

    public String getSgeSubmitFilePathForJob(Job job, String subJobFolderName) {
        return job.getDirectory() + "/" + subJobFolderName + "/" + "sge.submit";
    }

    /**
     * Extracts each entry of the uploaded archive below outputFolder, creating folders as needed
     * and overwriting files of the same name.
     */
    public static void unZipIt(MultipartFile zippedDatabases, String outputFolder) throws IOException {

        byte[] buffer = new byte[1024];

        // closing the zip stream also closes the upload's stream, on errors too
        try (ZipInputStream zis = new ZipInputStream(zippedDatabases.getInputStream())) {

            // The canonical form with a trailing separator makes the prefix test below reject
            // sibling folders whose names merely start with the output folder's name.
            String outputRoot = new File(outputFolder).getCanonicalPath() + File.separator;

            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {

                String fileName = ze.getName();
                File newFile = new File(outputFolder + File.separator + fileName);

                // entries resolving outside the output folder are skipped
                if (newFile.getCanonicalPath().startsWith(outputRoot)) {
                    if (ze.isDirectory()) {
                        newFile.mkdirs();
                    } else {
                        // Create all non existing folders
                        // else you will hit FileNotFoundException for compressed folder
                        new File(newFile.getParent()).mkdirs();

                        try (FileOutputStream fos = new FileOutputStream(newFile)) {
                            int len;
                            // Reading from the zip stream stops at the end of the current entry,
                            // so this loop copies exactly one entry's bytes in 1024-byte chunks.
                            while ((len = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        }
                    }
                }
                ze = zis.getNextEntry();
            }

            zis.closeEntry();
        }
    }

    /**
     * Expands the wildcards in the given path to all matching readable,
     * non-hidden directories.
     *
     * @param path path that may contain wildcards
     * @return the matching directory paths, or the path itself if it has no wildcard
     */
    public static List<String> resolveWildcards(String path) {
        List<String> dirs = new ArrayList<>();

        // A path without "*" is returned unchanged as the only element, without checking that it
        // exists.
        if (!path.contains(WILDCARD_ALL)) {
            dirs.add(path);
            return dirs;
        }

        // Identify the sub folders which need to be traversed into given the current path pattern
        int index = path.indexOf(WILDCARD_ALL);

        String[] pathSegmentsAfterFirstWildcard = path.substring(index, path.length()).split(File.separator);
        expandWildcardLevels(
                new File(StringUtils.substringBefore(path, WILDCARD_ALL)).listFiles(),
                pathSegmentsAfterFirstWildcard,
                0,
                dirs);

        return dirs;
    }

    /**
     * splits holds the path segments to match and pathDepth the index of the one compared against
     * the entries of files; matching directories are added to results in listing order, so their
     * order follows File.listFiles.
     */
    private static void expandWildcardLevels(File[] files, String[] splits, int pathDepth, List<String> results) {
        // null when the folder does not exist or cannot be listed: nothing matches there
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Plain files never match, so a trailing "*" yields only directories.
            if (file.isDirectory() && !file.isHidden() && file.canRead()) {
                String name = file.getName();
                String currentSegment = splits[pathDepth];
                if (currentSegment.equals(PathUtils.WILDCARD_ALL) || currentSegment.equals(name)) {
                    final int nextDepth = pathDepth + 1;

                    // last segment matched, record this directory
                    if (nextDepth == splits.length) {
                        results.add(file.getAbsolutePath());
                        // Skips listing this directory's children, since no segments remain to
                        // match.
                        continue;
                    }

                    expandWildcardLevels(file.listFiles(), splits, nextDepth, results);
                }
            }
        }
    }
}
