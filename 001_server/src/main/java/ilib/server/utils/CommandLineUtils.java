/*
 * Runs two external command-line tools configured in SettingsManager and interprets their console
 * output: one reports the size of a molecule library, the other merges several database files into
 * one. Both start a process with stderr merged into stdout, read that combined output line by
 * line, wait for the process to end, and turn I/O or interruption failures into the tool's own
 * checked exception.
 */
package ilib.server.utils;

import ilib.server.SettingsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommandLineUtils {

    @Autowired
    SettingsManager settingsManager;

    /**
     * Returns the first output line that parses as an int; earlier lines are kept only for the
     * failure message. A line starting with "ERROR" ends the run with a LibsizeException carrying
     * that line. For output "Reading...", "1500" the result is 1500.
     */
    public int libSize(String moleculeLibraryPath) throws LibsizeException {
        ProcessBuilder ps
                = new ProcessBuilder(this.settingsManager.getLibSizeExecutablePath(), moleculeLibraryPath);

        int retval = -1;

        // Merging stderr into stdout lets the single reader below also see error lines.
        ps.redirectErrorStream(true);

        Process pr;
        try {
            pr = ps.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            String line;

            ArrayList<String> lines = new ArrayList<>();
            while ((line = in.readLine()) != null) {
                lines.add(line);

                if (line.startsWith("ERROR")) {
                    in.close();
                    pr.waitFor();
                    throw new LibsizeException("libsize tool could not analyze given file: " + line);
                }

                try {
                    retval = Integer.parseInt(line);
                    break;
                } catch (NumberFormatException e) {
                    // not the size line, keep reading
                }
            }
            pr.waitFor();
            in.close();

            // -1 is the starting value, so reaching the end of output with no parsable line is
            // reported as a parse failure that lists every line read.
            if (retval == -1) {
                throw new LibsizeException("Could not parse libsize output:" + System.lineSeparator() + String.join(System.lineSeparator(), lines));
            }

            return retval;
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
            throw new LibsizeException(ex.getMessage());
        }
    }

    public boolean mergeLdbDatabases(List<String> subJobLdbPaths, String outFileName) throws IdbMergerException {
        List<String> command = new ArrayList<>();
        command.add(this.settingsManager.getIdbmergerExecutablePath());
        for (String subJobLdbPath : subJobLdbPaths) {
            command.add(subJobLdbPath);
        }
        command.add("-o");
        command.add(outFileName);

        ProcessBuilder ps = new ProcessBuilder(command);

        // Runs in the configured databases directory, so relative sub-job paths and the output
        // name resolve there; the command is the executable, each input path in the given order,
        // then -o and the output name.
        ps.directory(new File(this.settingsManager.getJobConfgenDatabasesDirectory()));

        ps.redirectErrorStream(true);

        Process pr;
        try {
            pr = ps.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            String line;

            boolean finished = false;
            while ((line = in.readLine()) != null) {
                // Success requires this exact line, trailing period included. The output is read
                // to its end, and any output without the line gives false.
                if (line.equals("idbmerger finished successfully.")) {
                    finished = true;
                }
            }
            pr.waitFor();
            in.close();
            return finished;
        } catch (IOException | InterruptedException ex) {
            throw new IdbMergerException(ex.getMessage());
        }
    }
}
