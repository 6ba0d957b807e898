/*
 * Starts the server in a child JVM with the slurm test settings plus each test's own options,
 * captures its combined output in a file, and checks the startup validation messages and the exit
 * code. run returns once the process has ended or has logged its started line. Its finally block
 * destroys the process and waits for it, so no server outlives a test.
 */
package ilib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The settings checks at start, in a server process of its own (a failed check may end it).
 */
public class StartupChecksTest {

	/** Starts the server's main class and waits until it has started or ended; returns its output. */
	private static String run(boolean expectExit, String... settings) throws Exception {
		Path scratch = Files.createTempDirectory("startup-test");
		// Uses this JVM's java binary and class path; the add-opens flag opens java.lang to
		// unnamed modules in the child.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				LigandScoutRemoteExecutionServerApplication.class.getName()));
		// Port 0 has the embedded server pick any free port, so the child does not clash with
		// other servers.
		List<String> overrides = new ArrayList<>(Arrays.asList("--server.port=0",
				// the checks take the input folder as written, without resolving <user>
				"--job.confgen.input.directories=" + scratch.resolve("input")));
		overrides.addAll(Arrays.asList(settings));
		command.addAll(TestServer.settings(scratch, "slurm", overrides.toArray(new String[0])));
		File output = scratch.resolve("output.txt").toFile();
		Process server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		try {
			// Polls until the child has ended or logged its started line; read gives an empty
			// string while the file cannot be read yet.
			TestServer.await(() -> !server.isAlive() || read(output).contains("Started LigandScoutRemoteExecutionServerApplication"));
			if (expectExit) {
				server.waitFor();
				// A failed check with quit-on-error set is expected to end the process with exit
				// code 1.
				assertEquals(1, server.exitValue());
			} else {
				assertTrue(server.isAlive());
			}
			return read(output);
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()));
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void goodSettingsPassEveryCheck() throws Exception {
		String output = run(false, "--testing.skip=false", "--testing.paths=true", "--testing.scheduler=true",
				"--testing.quit-on-error=true");
		assertTrue(output.contains("Validating configuration"));
		assertTrue(output.contains("Could retrieve cluster usage string: "));
		assertFalse(output.contains("x Test failed"));
	}

	@Test
	public void badPathIsNamedAndQuitOnErrorEndsTheServer() throws Exception {
		String output = run(true, "--testing.skip=false", "--testing.paths=true", "--testing.quit-on-error=true",
				"--ligandscout.path=/nowhere");
		// With ligandscout.path set to /nowhere, both the iscreen check and the idbmerger check
		// must fail and name their paths.
		assertTrue(output.contains("x Test failed: Cannot execute iscreen at /nowhere/iscreen"));
		assertTrue(output.contains("x Test failed: Cannot execute idbmerger at /nowhere/idbmerger"));
		assertTrue(output.contains("Tests failed - Please fix your setup - Shutting down..."));
	}

	@Test
	public void skippedChecksCheckNothing() throws Exception {
		String output = run(false, "--testing.skip=true", "--testing.paths=true", "--testing.quit-on-error=true",
				"--ligandscout.path=/nowhere");
		assertFalse(output.contains("Validating configuration"));
	}
}
