/*
 * Checks at startup whether configured tools, directories and the scheduler are usable, printing a
 * dashed report to standard output and each failure to standard error. Each check method runs all
 * of its sub-checks, reports every one, and returns true only if all passed. The two public run
 * methods combine those results and hand them to processTestResult, which exits the process with
 * status 1 when a check failed and quit-on-error is enabled. All checks query java.io.File
 * permissions for the running process at call time, so they show access at startup only.
 */
package ilib.server;

import ilib.server.grid.AbstractClusterExecutor;
import ilib.server.grid.ClusterExecutorException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stateless apart from the SettingsManager it reads, so a new instance can be created for each
 * run, as SettingsManager.postConstruct does.
 */
public class SettingsTester {
    private final static int LINE_LENGTH = 80;
    /**
     * Built once as exactly LINE_LENGTH dashes, matching the width printTextLine pads its titles
     * to.
     */
    private final static String HORIZONTAL_LINE = Stream.generate(() -> "-").limit(LINE_LENGTH).collect(Collectors.joining());
    private final SettingsManager settingsManager;

    public SettingsTester(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }


    /**
     * Each tool is checked even after an earlier one fails, so one run lists every unusable
     * executable rather than only the first.
     */
    private boolean canExecuteLsCmdLineTools() {
        System.out.println("Testing LigandScout command-line tools:");
        boolean testsPassed = true;

        System.out.println("Validating iscreen path...");
        // File.canExecute also returns false when the path does not exist, so a missing tool and
        // one without execute permission give the same failure.
        if (new File(settingsManager.getIscreenExecutablePath()).canExecute()) {
            printTestSuccessLine();
        } else {
            testsPassed = false;
            printTestFailedLine("Cannot execute iscreen at " + settingsManager.getIscreenExecutablePath());
        }

        System.out.println("Validating idbgen path...");
        if (new File(settingsManager.getIdbgenExecutablePath()).canExecute()) {
            printTestSuccessLine();
        } else {
            testsPassed = false;
            printTestFailedLine("Cannot execute idbgen at " + settingsManager.getIdbgenExecutablePath());
        }

        System.out.println("Validating libsize path...");
        if (new File(settingsManager.getLibSizeExecutablePath()).canExecute()) {
            printTestSuccessLine();
        } else {
            testsPassed = false;
            printTestFailedLine("Cannot execute libsize at " + settingsManager.getLibSizeExecutablePath());
        }

        System.out.println("Validating idbmerger path...");
        if (new File(settingsManager.getIdbmergerExecutablePath()).canExecute()) {
            printTestSuccessLine();
        } else {
            testsPassed = false;
            printTestFailedLine("Cannot execute idbmerger at " + settingsManager.getIdbmergerExecutablePath());
        }

        return testsPassed;
    }

    /**
     * Collects every unreadable directory and reports them together, one per line. An empty
     * directory list records no failures and passes.
     */
    private boolean canReadLdbDirectories() {
        System.out.println("Testing screening database directories.");
        List<String> failedLdbs = new ArrayList<>();
        for (String ldbDirectory : settingsManager.getLdbDirectoriesToMonitor()) {
            if (!new File(ldbDirectory).canRead()) {
                failedLdbs.add(ldbDirectory);
            }
        }
        if (failedLdbs.isEmpty()) {
            printTestSuccessLine();
            return true;
        } else {
            printTestFailedLine("Could not access LDB directories at\n" + failedLdbs.stream().collect(Collectors.joining("\n")));
            return false;
        }
    }

    /**
     * File.canWrite is false for a path that does not exist, so these directories must already be
     * created before startup.
     */
    private boolean canWriteToJobDirectories() {
        System.out.println("Testing whether job directories are writable:");
        boolean testsPassed = true;

        System.out.println("Validating jobs.screening.directory...");
        if (new File(settingsManager.getScreeningJobDirectory()).canWrite()) {
            printTestSuccessLine();
        } else {
            testsPassed = false;
            printTestFailedLine("Cannot write to jobs.screening directory. Tried " + settingsManager.getScreeningJobDirectory());
        }

        System.out.println("Validating jobs.confgen.directory...");
        if (new File(settingsManager.getConfgenJobDirectory()).canWrite()) {
            printTestSuccessLine();
        } else {
            testsPassed = false;
            printTestFailedLine("Cannot write to jobs.confgen directory. Tried " + settingsManager.getConfgenJobDirectory());
        }

        return testsPassed;
    }

    /**
     * Combines two writability checks and one readability check over a list; all three always run
     * and any failure makes the method return false.
     */
    private boolean hasValidConfgenSettings() {
        System.out.println("Testing job.confgen settings:");
        boolean testsPassed = true;

        System.out.println("Trying to write to job.confgen.databases.directory...");
        if (new File(settingsManager.getJobConfgenDatabasesDirectory()).canWrite()) {
            printTestSuccessLine();
        } else {
            testsPassed = false;
            printTestFailedLine("Cannot write to job.confgen.databases.directory. Tried " + settingsManager.getJobConfgenDatabasesDirectory());
        }

        System.out.println("Trying to write to job.confgen.databases.upload...");
        if (new File(settingsManager.getLdbUploadDirectory()).canWrite()) {
            printTestSuccessLine();
        } else {
            testsPassed = false;
            printTestFailedLine("Cannot write to job.confgen.databases.upload. Tried " + settingsManager.getLdbUploadDirectory());
        }

        System.out.println("Trying to read from job.confgen.input.directories...");
        List<String> failedConfgenInputDirs = new ArrayList<>();
        // Like canReadLdbDirectories, failures are gathered so that all unreadable input
        // directories appear in one message.
        for (String ldbDirectory : settingsManager.getConfgenInputDirectories()) {
            if (!new File(ldbDirectory).canRead()) {
                failedConfgenInputDirs.add(ldbDirectory);
            }
        }
        if (failedConfgenInputDirs.isEmpty()) {
            printTestSuccessLine();
        } else {
            printTestFailedLine("Could not access confgen input directories at\n" + failedConfgenInputDirs.stream().collect(Collectors.joining("\n")));
            testsPassed = false;
        }

        return testsPassed;
    }

    private void printBetweenTests() {
        System.out.println();
        System.out.println();
    }

    private void printHorizontalLine() {
        System.out.println(HORIZONTAL_LINE);
    }

    private void printTestFailedLine(String message) {
        System.err.println("x Test failed: " + message);
    }

    private void printTestSuccessLine() {
        System.out.println("\u2713 Test passed");
    }

    /** Prints the text centered between dashes, padded to the line length. */
    private void printTextLine(String text) {
        // Example: "Validating configuration" has 24 characters, so filler is 28, giving 27
        // dashes, a space, the text, a space and 27 dashes, exactly 80. Text longer than 78
        // characters makes filler - 1 negative, and Stream.limit then throws
        // IllegalArgumentException.
        String line = "";
        int filler = (LINE_LENGTH - text.length()) / 2;
        line += Stream.generate(()-> "-").limit(filler - 1).collect(Collectors.joining()) + " ";
        line += text;
        line += " " + Stream.generate(()-> "-").limit(filler - 1).collect(Collectors.joining());
        // Fills the one character lost to integer division when the text length is odd, e.g. 33
        // characters give 22+1+33+1+22 = 79, so one dash is appended.
        if(line.length() < LINE_LENGTH) line += Stream.generate(()-> "-").limit(LINE_LENGTH - line.length()).collect(Collectors.joining());
        System.out.println(line);
    }

    /**
     * A failure without quit-on-error is not reported here; it shows only through the individual
     * failure lines already printed.
     */
    private void processTestResult(boolean testsSucceded) {
        if (!testsSucceded && settingsManager.isTestingQuitOnError()) {
            System.err.println("\n\nTests failed - Please fix your setup - Shutting down...");
            // Exits before the caller prints its closing frame, so a shutdown report ends without
            // the "Finished" banner.
            System.exit(1);
        }
    }

    public void runPathTests() {
        printHorizontalLine();
        printTextLine("Validating configuration");
        printHorizontalLine();

        boolean allSucceded = true;
        // The non-short-circuit &= still calls every later check after one fails, so the report is
        // complete; the call order here is the order the sections appear in.
        allSucceded &= canReadLdbDirectories();
        printBetweenTests();
        allSucceded &= canExecuteLsCmdLineTools();
        printBetweenTests();
        allSucceded &= canWriteToJobDirectories();
        printBetweenTests();
        allSucceded &= hasValidConfgenSettings();

        processTestResult(allSucceded);

        printHorizontalLine();
        printTextLine("Finished validating configuration");
        printHorizontalLine();

        System.out.println();
        System.out.println();
    }

    /**
     * The caller supplies the executor, so this method only tests whatever scheduler that executor
     * is wired to; it is not run from postConstruct.
     */
    public void runSchedulerTests(AbstractClusterExecutor executor) {
        printHorizontalLine();
        printTextLine("Testing access to configured scheduling system");
        printHorizontalLine();

        boolean allSucceded = true;
        allSucceded &= canRetrieveClusterUsage(executor);

        processTestResult(allSucceded);

        printHorizontalLine();
        printTextLine("Finished testing access to configured scheduling system");
        printHorizontalLine();

        System.out.println();
        System.out.println();
    }

    /**
     * Only ClusterExecutorException is turned into a failed check; any other exception from
     * getClusterUsage propagates to the caller unreported.
     */
    private boolean canRetrieveClusterUsage(AbstractClusterExecutor executor) {
        boolean testsPassed = true;
        try {
            String clusterUsageString = executor.getClusterUsage();
            System.out.println("Could retrieve cluster usage string: " + clusterUsageString);
            printTestSuccessLine();
        } catch (ClusterExecutorException e) {
            testsPassed = false;
            printTestFailedLine("Failed to retrieve cluster usage. Scheduler system likely not ready for use:\n" + e.getMessage());
        }
        return testsPassed;
    }
}
