package ilib.server.controller;

import ilib.server.SettingsManager;
import ilib.server.grid.AbstractClusterExecutor;
import ilib.server.grid.ClusterExecutorException;
import ilib.server.utils.ApiException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for general server endpoints, e.g. to determine the status of the server,
 * get information about the queue, or download server logs.
 *
 */
@RestController
@RequestMapping(value="/status")
public class StatusController
{
    // Singleton components
    // *************************************************************************
    @Autowired
    private SettingsManager settingsManager;
    @Autowired
    private AbstractClusterExecutor clusterExecutor;
    
    /**
     * Determines whether the server is online.
     */
    @RequestMapping(value = "", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Boolean> status() {

        // Always true, since any response at all shows the server is reachable.
        return new ResponseEntity<Boolean>(true, HttpStatus.OK);
    }
    
    /**
     * Returns the current usage of the cluster queue.
     */
    @RequestMapping(value = "/queue", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<String> queueStatus() throws ApiException {

        String retVal;
        try {
            retVal = clusterExecutor.getClusterUsage();
        }
        catch(ClusterExecutorException e) {
            // Only the message of the cluster failure is carried into the ApiException.
            throw new ApiException("Could not determine queue status: "+ e.getMessage());
        }
        
        return new ResponseEntity<String>(retVal, HttpStatus.OK);
    }
    
    /**
     * Creates a complete log output by simply concatenating all log files.
     */
    @RequestMapping(value = "/log", method = RequestMethod.GET, produces = "text/plain")
    public @ResponseBody void downloadLog(HttpServletResponse response) throws ApiException, FileNotFoundException, IOException {
        
        if(!settingsManager.isAllowLogFileDownload()) {
            // Checked on every request, and a refused download gets status 401 and no log content.
            // The message is written here: an error page would have to be text/plain, the only
            // type this mapping produces, and would end as 406.
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            response.getWriter().write("The connected LigandScout Server instance does not allow remote download of log files. Please contact your administrator.");
            return;
        }
            
        // Makes clients save the body as complete-log.txt instead of displaying it.
        response.addHeader("Content-disposition", "attachment;filename=complete-log.txt");
        
        // Sort by modification date
        File[] files = new File(settingsManager.getLoggingDirectory()).listFiles();
        // Requires the logging directory to exist, because listFiles returns null otherwise.
        Arrays.sort(files, new Comparator<File>(){
            public int compare(File f1, File f2) {
                // Oldest first, so the concatenated output reads in chronological order.
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }
        });
        
        // Files are appended with no separator, and a subdirectory here cannot be opened as a
        // stream.
        for(File file : files) { 
            // Each file is closed after copying even if the copy fails, while the response stream
            // stays open for the next file.
            try (FileInputStream logFileStream = new FileInputStream(file);) {
                IOUtils.copy(logFileStream, response.getOutputStream());
            }
        }
        
        // Commits everything written so far to the client.
        response.flushBuffer();
    }
}
