/*
 * Runs one shared server with the Slurm scheduler for the whole class and drives the library
 * listing, refresh, availability, zip upload, queue and log endpoints over HTTP. Libraries are
 * written as .ldb folders into the server's scratch folders, and the tests expect /databases to
 * show only the last scan while /refreshAndlistLibraries rescans first. One test starts its own
 * server with a wildcard library path and failing queue and log settings, and stops it in finally.
 * Another builds an LdbMonitor straight from a SettingsManager, with no server at all.
 */
package ilib.server.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilib.server.SettingsManager;
import ilib.server.TestServer;
import ilib.server.api.UtilsForServerAndLS;
import ilib.server.api.dto.screening.AvailableLibrariesDTO;
import ilib.server.api.dto.screening.ScreeningDatabasePropertiesDTO;
import ilib.server.databases.LdbMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The library listing and upload, and the server status, queue and log endpoints.
 */
public class LibrariesAndStatusTest {

	/**
	 * Started once before all tests and closed once after them, so the libraries and files that
	 * one test writes into its scratch folders are still there for the tests that follow.
	 */
	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer("slurm");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * Maps each listed name to its hash. The TreeMap keeps the keys sorted, and the wildcard test
	 * depends on that when it compares keySet().toString() with a fixed order. A name listed twice
	 * keeps only its last hash.
	 */
	private static Map<String, String> listed(TestServer server, String path) {
		Map<String, String> libraries = new TreeMap<>();
		for (ScreeningDatabasePropertiesDTO library : server.get(path, AvailableLibrariesDTO.class)
				.getScreeningDatabasePropertiesDTOs()) {
			libraries.put(library.getName(), library.getHash());
		}
		return libraries;
	}

	/**
	 * The endpoint takes the same multipart form as job submission, so an empty JSON part named
	 * "unused" goes along with the zip. The zip is sent as the part "file" named libraries.zip,
	 * and the empty-upload message repeats that name.
	 */
	private static ResponseEntity<String> upload(byte[] zip) {
		return server.submit("/databases/upload", "unused", "", "libraries.zip", zip);
	}

	@Test
	public void librariesAreListedByHashRefreshedAndUploaded() throws Exception {
		// first.ldb sits one folder below the configured libraries folder, so finding it shows
		// that the default monitoring looks into subfolders.
		Path first = TestServer.library(server.scratch.resolve("libraries/group"), "first.ldb", "f", 3);
		Map<String, String> libraries = listed(server, "/refreshAndlistLibraries");
		assertEquals(UtilsForServerAndLS.hashLdbDatabase(first), libraries.get("first.ldb"));
		TestServer.library(server.scratch.resolve("libraries"), "second.ldb", "s", 2);
		// second.ldb was written after the last scan. /databases does not rescan, so the library
		// only shows up after the refresh call on the next line.
		assertFalse(listed(server, "/databases").containsKey("second.ldb"));
		assertTrue(listed(server, "/refreshAndlistLibraries").containsKey("second.ldb"));
		assertEquals(Boolean.TRUE, server.get("/databases/" + libraries.get("first.ldb") + "/availability", Boolean.class));
		// "0000" is the hash of no library, so the answer is false and not an error status.
		assertEquals(Boolean.FALSE, server.get("/databases/0000/availability", Boolean.class));

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// The first entry forms a valid library uploaded.ldb. The second entry's name climbs
			// two folders up, and the asserts below check that neither the libraries folder nor
			// the scratch root received that file.
			out.putNextEntry(new ZipEntry("uploaded.ldb/log/1.dat"));
			out.write(TestServer.sdf("u", 4).getBytes());
			out.putNextEntry(new ZipEntry("../../escaped.txt"));
			out.write("outside".getBytes());
		}
		ResponseEntity<String> answer = upload(zip.toByteArray());
		assertEquals(HttpStatus.OK, answer.getStatusCode());
		assertTrue(answer.getBody().contains("\"name\":\"uploaded.ldb\""));
		// The upload is unpacked into exactly one new folder under libraries/upload whose name
		// starts with "upload". It is not named after the zip.
		File[] uploads = server.scratch.resolve("libraries/upload").toFile().listFiles();
		assertEquals(1, uploads.length);
		assertTrue(uploads[0].getName().startsWith("upload"));
		assertFalse(Files.exists(server.scratch.resolve("libraries/escaped.txt")));
		assertFalse(Files.exists(server.scratch.resolve("escaped.txt")));
		assertEquals("Failed - Failed to store empty file libraries.zip", upload(new byte[0]).getBody());
	}

	@Test
	public void wildcardFoldersAreWatchedWithoutDescending() throws Exception {
		Path groups = Files.createTempDirectory("groups");
		TestServer.library(groups.resolve("one/libs"), "x.ldb", "x", 1);
		TestServer.library(groups.resolve("two/libs"), "y.ldb", "y", 2);
		TestServer.library(groups.resolve("two/libs/deeper"), "z.ldb", "z", 3);
		TestServer.library(groups.resolve("two/other"), "o.ldb", "o", 4);
		// The library setting holds two paths separated by ", ". The queue check cannot parse the
		// partition nopartition, and log download is turned off, so both status calls below answer
		// with errors.
		TestServer own = new TestServer("slurm", "--ldb.directories.monitoring.recursive=false",
				"--ldb.directories=" + groups + "/*/libs, " + groups.resolve("two/other"),
				"--scheduler.slurm.partition=nopartition", "--logging.allow.download=false");
		try {
			assertEquals("[o.ldb, x.ldb, y.ldb]", listed(own, "/databases").keySet().toString());

			ResponseEntity<String> queue = own.call(HttpMethod.GET, "/status/queue", String.class);
			assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, queue.getStatusCode());
			assertEquals("Could not determine queue status: Failed to gather cluster usage information from Slurm: "
					+ "Could not parse Slurm slot utilization information for partition nopartition", queue.getBody());
			ResponseEntity<String> log = own.call(HttpMethod.GET, "/status/log", String.class);
			assertEquals(HttpStatus.UNAUTHORIZED, log.getStatusCode());
			assertTrue(log.getBody().contains("does not allow remote download of log files"));
		} finally {
			own.stop();
		}
	}

	@Test
	public void foldersThatDoNotExistHoldNoLibraries() throws Exception {
		Path folder = Files.createTempDirectory("watched");
		TestServer.library(folder, "a.ldb", "a", 1);
		// In both modes the missing folder must be skipped without failing, and a.ldb must still
		// be found in the existing folder.
		for (boolean recursive : new boolean[] {true, false}) {
			SettingsManager settings = new SettingsManager();
			settings.setLdbDirectoriesToMonitor(Arrays.asList(folder.resolve("missing").toString(), folder.toString()));
			settings.setLdbMonitoringRecursive(recursive);
			// The map values are folder paths; only their last names are compared.
			assertEquals(Collections.singleton("a.ldb"), new LdbMonitor(settings).getHashToDirectoryMap().values().stream()
					.map(path -> new File(path).getName()).collect(Collectors.toSet()));
		}
	}

	@Test
	public void queueAndLogAnswer() throws Exception {
		int cores = Runtime.getRuntime().availableProcessors();
		// The queue answer has the form used/total. Here the total must equal this machine's
		// processor count, and the used count may be any number.
		assertTrue(server.get("/status/queue", String.class).matches("\\d+/" + cores));

		// This call is made only so that the server logs it; the log assertion below looks for
		// that line.
		server.get("/databases/0000/availability", Boolean.class);
		File older = server.scratch.resolve("logs/archived.log").toFile();
		Files.write(older.toPath(), "ARCHIVED\n".getBytes());
		// archived.log is dated one hour back, and the log answer is expected to start with its
		// content, ahead of the current log.
		older.setLastModified(System.currentTimeMillis() - 3600000);
		String log = server.get("/status/log", String.class);
		assertTrue(log.startsWith("ARCHIVED\n"));
		assertTrue(log.contains("Executing ScreeningLibraryController.isLibraryAvailable(..) with arguments [0000]"));
	}
}
