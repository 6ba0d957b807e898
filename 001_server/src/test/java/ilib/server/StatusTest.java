/*
 * Starts one slurm test server for the whole class, checks that GET /status answers true, and
 * stops the server after the last test.
 */
package ilib.server;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StatusTest {

	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer("slurm");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void statusAnswersTrue() {
		assertEquals(Boolean.TRUE, server.get("/status", Boolean.class));
	}
}
