/*
 * Exposes REST endpoints over the screening libraries that LdbMonitor has found, keyed by each
 * library's hash. Listing, availability checks and uploads all read a fresh copy of the monitor's
 * hash-to-path map, so a response reflects the map at the moment of the call. Uploads run in a
 * fixed order: store the zip's contents, rescan every monitored directory, then answer with the
 * rebuilt list.
 */
package ilib.server.controller.jobs.screening;

import ilib.server.SettingsManager;
import ilib.server.api.dto.screening.AvailableLibrariesDTO;
import ilib.server.api.dto.screening.ScreeningDatabasePropertiesDTO;
import ilib.server.databases.LdbMonitor;
import ilib.server.logging.LogExecution;
import ilib.server.utils.ApiException;
import ilib.server.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class ScreeningLibraryController {

	@Autowired
	private LdbMonitor ldbMonitor;

	@Autowired
	private SettingsManager settingsManager;

	private AvailableLibrariesDTO constructAvailableLibrariesDTO(){
		AvailableLibrariesDTO availableLibrariesDTO = new AvailableLibrariesDTO();
		List<ScreeningDatabasePropertiesDTO> screeningDatabasePropertiesDTOs = new ArrayList<>();

		// getHashToDirectoryMap returns a copy taken under the monitor's lock, so a concurrent
		// refresh cannot disturb this loop; HashMap order is unspecified, so the list order is
		// too.
		for(Map.Entry<String, String> entry : ldbMonitor.getHashToDirectoryMap().entrySet()){
			String key = entry.getKey();
			String absolutePath = entry.getValue();
			// Keeps only the part after the last separator, e.g. "/data/libs/a.ldb" gives "a.ldb";
			// with no separator lastIndexOf gives -1, so the whole path is kept.
			String shortName = absolutePath.substring(absolutePath.lastIndexOf(File.separator) + 1);

			ScreeningDatabasePropertiesDTO screeningDatabasePropertiesDTO =
					new ScreeningDatabasePropertiesDTO(shortName, key, "n/a");
			screeningDatabasePropertiesDTOs.add(screeningDatabasePropertiesDTO);
		}

		availableLibrariesDTO.setScreeningDatabasePropertiesDTOs(screeningDatabasePropertiesDTOs);
		return availableLibrariesDTO;
	}

	@RequestMapping(value = "/databases", method = RequestMethod.GET)
	public @ResponseBody
	ResponseEntity<AvailableLibrariesDTO> listLibraries() {
		return new ResponseEntity<>(constructAvailableLibrariesDTO(), HttpStatus.OK);
	}

	@RequestMapping(value = "/refreshAndlistLibraries", method = RequestMethod.GET)
	public @ResponseBody
	ResponseEntity<AvailableLibrariesDTO> refreshAndListLibraries() throws ApiException {
		try{
			// Clears the map and rescans every monitored directory; a hashing or read failure is
			// printed and returned to the client as an ApiException.
			ldbMonitor.hardRefresh();
		} catch (NoSuchAlgorithmException | IOException e) {
			e.printStackTrace();
			throw new ApiException(e.getMessage());
		}

		return new ResponseEntity<>(constructAvailableLibrariesDTO(), HttpStatus.OK);
	}

	@LogExecution
	@RequestMapping(value = "/databases/{hash}/availability", method = RequestMethod.GET)
	public @ResponseBody
	ResponseEntity<Boolean> isLibraryAvailable(@PathVariable("hash") String hash) {

		boolean available = false;

		// An unknown hash is not an error: the endpoint still answers 200, with false.
		if(ldbMonitor.getHashToDirectoryMap().get(hash) != null){
			available = true;
		}

		return new ResponseEntity<>(available, HttpStatus.OK);
	}

	@LogExecution
	@RequestMapping(value = "/databases/upload", method = RequestMethod.POST, consumes = "multipart/form-data")
	public @ResponseBody
	ResponseEntity<AvailableLibrariesDTO> upload(@RequestParam(value = "file") MultipartFile zippedDatabases) throws IOException, ApiException {

		try {
			if (zippedDatabases.isEmpty()) {
				// Thrown only to reach the catch below, which wraps every upload failure in an
				// ApiException prefixed "Failed - ".
				throw new Exception("Failed to store empty file " + zippedDatabases.getOriginalFilename());
			} else {
				// Each upload is unpacked into its own new folder named "upload" plus the current
				// milliseconds, so repeated uploads do not overwrite one another.
				PathUtils.unZipIt(zippedDatabases, settingsManager.getLdbUploadDirectory() + "/upload" +
						System.currentTimeMillis());
			}
		} catch (Exception e) {
			throw new ApiException("Failed - " + e.getMessage());
		}

		// Runs after unzipping so the rescan can pick up the new files before the list is built
		// for the response.
		try{
			ldbMonitor.hardRefresh();
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new ApiException(e.getMessage());
		}

		return new ResponseEntity<>(constructAvailableLibrariesDTO(), HttpStatus.OK);
	}
}
