package ilib.server.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilib.server.TestServer;
import ilib.server.api.dto.JobStatusDTO.JobState;
import ilib.server.controller.jobs.confgen.ConfGenJobsTest;
import ilib.server.controller.jobs.screening.ScreeningJobsTest;

import org.junit.Test;
import org.springframework.http.HttpMethod;

/**
 * Each of the other scheduler backends runs split and unsplit screening and conformer generation
 * jobs to the end and cancels a running one: Grid Engine by command line and by DRMAA (the local Grid Engine), PBS (the
 * stand-in in stubs/pbs).
 */
public class SchedulerBackendsTest {

	/** Runs the jobs; the queue answer must match queuePattern, or be empty when that is null. */
	private static void runJobs(String scheduler, String queuePattern, String... settings) throws Exception {
		TestServer server = ScreeningJobsTest.startWithLibraries(scheduler, settings);
		try {
			String queue = server.get("/status/queue", String.class);
			assertTrue(String.valueOf(queue), queuePattern == null ? queue == null : queue.matches(queuePattern));
			ScreeningJobsTest.screenSplitAndWhole(server);
			ConfGenJobsTest.generateSplitAndWhole(server);

			String running = ScreeningJobsTest.submit(server, ScreeningJobsTest.request("cancel", 0, ScreeningJobsTest.big),
					"p".getBytes()).getBody();
			TestServer.await(() -> "Running".equals(ScreeningJobsTest.status(server, running).getSchedulerExecutions().get(0)
					.getSchedulerStatus()));
			assertEquals("Job successfully canceled.",
					server.call(HttpMethod.POST, "/jobs/screening/" + running + "/cancel", String.class).getBody());
			assertEquals(JobState.FINISHED_CANCELED, ScreeningJobsTest.status(server, running).getJobState());
		} finally {
			server.stop();
		}
	}

	/** available/total slots of all.q, the only queue, which has one slot a core */
	private static String sgeQueue() {
		return "\\d+/" + Runtime.getRuntime().availableProcessors();
	}

	@Test
	public void gridEngineByCommandLineWithNoQueueSet() throws Exception {
		// an empty setting; the command line takes no empty value as it is written
		runJobs("sge-cmd", sgeQueue(), "--scheduler.sge.queue=${no.such.setting:}");
	}

	@Test
	public void gridEngineByDrmaa() throws Exception {
		runJobs("sge", sgeQueue());
	}

	@Test
	public void pbsAnswersNoQueueButRunsJobs() throws Exception {
		runJobs("pbs", null);
	}
}
