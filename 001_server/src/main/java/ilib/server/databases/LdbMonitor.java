package ilib.server.databases;

import ilib.server.SettingsManager;
import ilib.server.api.UtilsForServerAndLS;
import ilib.server.utils.PathUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn({"settingsManager", "getClusterExecutor"})
public class LdbMonitor {

	private static final Logger logger = LogManager.getLogger(LdbMonitor.class.getName());

	@SuppressWarnings("unchecked")
	static <T> WatchEvent<T> cast(WatchEvent<?> event) {
		return (WatchEvent<T>)event;
	}


	/**
	 * Map from md5 hash to path
	 * Path is absolute path to LDB directory
	 */
	private final HashMap<String, String> hashToDirectoryMap = new HashMap<>();

	/**
	 * Directories to monitor
	 */
	private final Set<String> ldbDirectoriesToMonitorSet;

	/**
	 * Lock for hashToDirectoryMap
	 */
	private final ReentrantLock mapLock = new ReentrantLock();

	/**
	 * Start monitoring recursively
	 */
	private final boolean recursive;

	@Autowired
	public LdbMonitor(final SettingsManager settingsManager) throws IOException, NoSuchAlgorithmException {
		recursive = settingsManager.isLdbMonitoringRecursive();

		ldbDirectoriesToMonitorSet = new LinkedHashSet<>();

		List<String> ldbDirectoriesToMonitor = settingsManager.getLdbDirectoriesToMonitor();
		for(String ldbDirectory : ldbDirectoriesToMonitor){
			ldbDirectoriesToMonitorSet.addAll(PathUtils.resolveWildcards(ldbDirectory));
		}

		hardRefresh();
	}

	/**
	 * A copy taken under the lock, so callers never see the map while hardRefresh refills it
	 */
	public HashMap<String, String> getHashToDirectoryMap() {

		mapLock.lock();
		try {

			return new HashMap<>(hashToDirectoryMap);
		} finally {
			mapLock.unlock();
		}
	}

	/**
	 * Registers all .ldb files it can find at dir and caches them
	 * @param dir to check for .ldb files
	 */
	private void handleDirectory(final Path dir) throws IOException, NoSuchAlgorithmException {

		logger.info("The following path will now be searched for .ldb libraries: " + dir.toString());

		File[] ldbDatabases = dir.toFile().listFiles(new LdbFilter());
		// null for a folder that does not exist or cannot be read: it holds no libraries
		if (ldbDatabases == null) {
			return;
		}

		for(File ldbDatabase : ldbDatabases) {

			String hex = UtilsForServerAndLS.hashLdbDatabase(ldbDatabase.toPath());

			if(hex != null) {
				if (hashToDirectoryMap.get(hex) == null) {
					hashToDirectoryMap.put(hex, ldbDatabase.getAbsolutePath());

					logger.info("A .ldb compound library (" + ldbDatabase.toString() + ") with the following Md5 has been registered: " + hex);

				} else {
					logger.warn("Tried to insert hash for a screening database that was already present." +
							"\nNew duplicate database: " + ldbDatabase.toString() +
							"\nExisting database: " + hashToDirectoryMap.get(hex));
				}
			}
		}
	}

	/**
	 * Crawls all directories for .ldb files and saves them in {@link #hashToDirectoryMap}
	 * Will clear cache first and then re-crawl all directories
	 * @throws NoSuchAlgorithmException if MD5 hashing fails (JRE issue)
	 * @throws IOException if reading fails or directory is not readable etc.
	 */
	public void hardRefresh() throws NoSuchAlgorithmException, IOException {
		mapLock.lock();
		try {
			hashToDirectoryMap.clear();

			for(String ldbDirectory : ldbDirectoriesToMonitorSet){
				if(recursive) {
					// listFilesAndDirs refuses a folder that does not exist; such a folder holds no libraries
					if (!new File(ldbDirectory).isDirectory()) {
						continue;
					}
					Collection<File> files = FileUtils.listFilesAndDirs(new File(ldbDirectory), FalseFileFilter.INSTANCE,
							new RemoveLdbFilter());

					//for each directory we handle the ldb files
					for (File file : files) {
						handleDirectory(file.toPath());
					}

				} else {
					handleDirectory(Paths.get(ldbDirectory));
				}
			}
		} finally {
			mapLock.unlock();
		}
	}

	private class LdbFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return name.toLowerCase().endsWith(".ldb");
		}
	}

	private class RemoveLdbFilter implements IOFileFilter{

		@Override
		public boolean accept(File file) {
			//we accept directories, not ldb files
			return !file.getName().toLowerCase().endsWith(".ldb");
		}

		@Override
		public boolean accept(File file, String name) {
			return false;
		}
	}

}
