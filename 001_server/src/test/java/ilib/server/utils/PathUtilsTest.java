/*
 * Checks two path rules against real temp folders: how a path with a * segment expands, and that a
 * library's hash follows the names and content of its .dat files but not the order in which they
 * were written.
 */
package ilib.server.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import ilib.server.api.UtilsForServerAndLS;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PathUtilsTest {

	@Test
	public void wildcardsExpandToReadableVisibleFoldersOnly() throws Exception {
		Path root = Files.createTempDirectory("wildcards");
		for (String folder : new String[] {"a/libs", "b/libs", "b/other", ".hidden/libs"}) {
			Files.createDirectories(root.resolve(folder));
		}
		Files.write(root.resolve("file"), new byte[0]);
		List<String> resolved = PathUtils.resolveWildcards(root + "/*/libs");
		// Sorted because the test does not rely on the order of the expansion.
		Collections.sort(resolved);
		assertEquals(Arrays.asList(root + "/a/libs", root + "/b/libs"), resolved);
		// A path without wildcards comes back as it is, even when missing, while a wildcard under
		// a missing folder gives an empty list.
		assertEquals(Arrays.asList(root + "/missing"), PathUtils.resolveWildcards(root + "/missing"));
		assertEquals(Collections.emptyList(), PathUtils.resolveWildcards(root + "/missing/*/libs"));
	}

	@Test
	public void libraryHashDependsOnTheDatFilesOnlyNotOnTheirOrderOnDisk() throws Exception {
		Path first = Files.createTempDirectory("first").resolve("lib.ldb");
		Path second = Files.createTempDirectory("second").resolve("lib.ldb");
		Files.createDirectories(first.resolve("log"));
		Files.createDirectories(second.resolve("log"));
		Files.write(first.resolve("log/a.dat"), "A".getBytes());
		Files.write(first.resolve("log/b.dat"), "B".getBytes());
		Files.write(second.resolve("log/b.dat"), "B".getBytes());
		Files.write(second.resolve("log/a.dat"), "A".getBytes());
		// A non-.dat file in log must not change the hash, and the same files written in the other
		// order must give the same hash.
		Files.write(second.resolve("log/notes.txt"), "not hashed".getBytes());
		assertEquals(UtilsForServerAndLS.hashLdbDatabase(first), UtilsForServerAndLS.hashLdbDatabase(second));
		// Changing one .dat file's content must change the hash.
		Files.write(second.resolve("log/a.dat"), "changed".getBytes());
		assertNotEquals(UtilsForServerAndLS.hashLdbDatabase(first), UtilsForServerAndLS.hashLdbDatabase(second));
	}
}
