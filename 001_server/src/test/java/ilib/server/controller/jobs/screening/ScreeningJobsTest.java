/*
 * Submits screening jobs as multipart requests to /jobs/screening against two libraries written at
 * startup, then polls each job's status until it ends. startWithLibraries writes the libraries,
 * refreshes the listing and keeps the returned DTOs in the static fields big and small, and
 * requests then send those DTOs back. Each call overwrites both fields, so they refer to the
 * server started last. Hit counts are a third of the records, rounded down: 30 gives 10, 250 gives
 * 83, and both libraries together give 93. The tests cover splitting by maxChunkSize, the hitlist,
 * pharmacophore and session downloads, restart, cancel, delete, status filters and error messages.
 */
package ilib.server.controller.jobs.screening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilib.server.TestServer;
import ilib.server.api.dto.JobStatusDTO.JobState;
import ilib.server.api.dto.screening.AvailableLibrariesDTO;
import ilib.server.api.dto.screening.SchedulerExecutionDTO;
import ilib.server.api.dto.screening.ScreeningDatabasePropertiesDTO;
import ilib.server.api.dto.screening.ScreeningJobSessionDTO;
import ilib.server.api.dto.screening.ScreeningJobStatusDTO;
import ilib.server.api.dto.screening.ScreeningRequestDTO;
import ilib.server.api.dto.screening.ScreeningSettingsDTO;
import ilib.server.api.dto.screening.ScreeningSubmissionDetailsDTO;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Screening jobs through HTTP, on the local Slurm with the tool stand-ins. With the stand-in's
 * rule every third molecule of a library is a hit.
 */
public class ScreeningJobsTest {

	private static TestServer server;
	/**
	 * Set in startWithLibraries and reused by every request; their hashes must match the server
	 * that the request goes to.
	 */
	public static ScreeningDatabasePropertiesDTO big;
	public static ScreeningDatabasePropertiesDTO small;

	@BeforeClass
	public static void start() throws Exception {
		server = startWithLibraries("slurm");
	}

	/** Starts a server whose libraries are big.ldb (250 molecules) and small.ldb (30). */
	public static TestServer startWithLibraries(String scheduler, String... settings) throws Exception {
		TestServer started = new TestServer(scheduler, settings);
		TestServer.library(started.scratch.resolve("libraries"), "big.ldb", "big", 250);
		TestServer.library(started.scratch.resolve("libraries"), "small.ldb", "small", 30);
		// The refresh picks up the two libraries just written. Any library not named big.ldb is
		// stored as small, and only these two exist on this server.
		AvailableLibrariesDTO libraries = started.get("/refreshAndlistLibraries", AvailableLibrariesDTO.class);
		for (ScreeningDatabasePropertiesDTO library : libraries.getScreeningDatabasePropertiesDTOs()) {
			library.setFlag("n/a");
			if (library.getName().equals("big.ldb")) {
				big = library;
			} else {
				small = library;
			}
		}
		return started;
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	public static ScreeningRequestDTO request(String jobName, int maxChunkSize, ScreeningDatabasePropertiesDTO... libraries) {
		// The positional arguments are fixed values shared by every test; only the job name, chunk
		// size and libraries vary.
		ScreeningSettingsDTO settings = new ScreeningSettingsDTO("stop_first", false, false, 0, 0, "relative", 0, null);
		// Every request belongs to alice and names the single pharmacophore query1. maxChunkSize
		// goes in the submission details, where 0 means no splitting.
		return new ScreeningRequestDTO(settings, Arrays.asList(libraries), null, jobName, "alice",
				Arrays.asList("query1"), false, new ScreeningSubmissionDetailsDTO(1, 0, maxChunkSize, 0, 1, ""));
	}

	public static ResponseEntity<String> submit(TestServer server, ScreeningRequestDTO request, byte[] pharmacophores) {
		// The bytes are uploaded as query.pmz. The job folder keeps them as pharmacophores.pmz,
		// and the download returns them unchanged.
		return server.submit("/jobs/screening", "screeningRequestDTO", request, "query.pmz", pharmacophores);
	}

	public static ScreeningJobStatusDTO status(TestServer server, String id) {
		return server.get("/jobs/screening/" + id + "/status", ScreeningJobStatusDTO.class);
	}

	public static ScreeningJobStatusDTO awaitEnd(TestServer server, String id) throws InterruptedException {
		// The same ending rule as in the conformer tests: finished, or any state other than
		// NOT_AVAILABLE.
		TestServer.await(() -> status(server, id).getJobState() != JobState.NOT_AVAILABLE || status(server, id).isFinished());
		return status(server, id);
	}

	/** Submits one screening job without splitting and one split job, and follows both to the end. */
	public static void screenSplitAndWhole(TestServer server) throws Exception {
		String whole = submit(server, request("whole", 0, small), "p".getBytes()).getBody();
		// big.ldb at chunk size 100 splits into 1-100, 101-200 and 201-250, hence three executions
		// and 83 hits.
		String split = submit(server, request("split", 100, big), "p".getBytes()).getBody();
		ScreeningJobStatusDTO wholeStatus = awaitEnd(server, whole);
		assertTrue(wholeStatus.isFinished());
		assertEquals(30, wholeStatus.getCompoundsScreened());
		assertEquals(10, wholeStatus.getCurrentHitCount());
		ScreeningJobStatusDTO splitStatus = awaitEnd(server, split);
		assertTrue(splitStatus.isFinished());
		assertEquals(3, splitStatus.getSchedulerExecutions().size());
		assertEquals(250, splitStatus.getCompoundsScreened());
		assertEquals(83, splitStatus.getCurrentHitCount());
	}

	@Test
	public void splitAndWholeJobsRunToTheEnd() throws Exception {
		screenSplitAndWhole(server);
	}

	@Test
	public void splitJobOverTwoLibrariesReportsAndServesItsResults() throws Exception {
		ResponseEntity<String> submitted = submit(server, request("twoLibraries", 100, big, small), "pharmacophore".getBytes());
		assertEquals(HttpStatus.OK, submitted.getStatusCode());
		String id = submitted.getBody();

		// 250 molecules in chunks of 100 and 30 in one: 1-100, 101-200, 201-250, 1-30
		ScreeningJobStatusDTO status = status(server, id);
		assertEquals(4, status.getSchedulerExecutions().size());
		assertEquals(280, status.getTotalAmountCompounds());
		// Chunk folders are named after the library name with "-" for "." and the first molecule
		// of the chunk, for example big-ldb101.
		File jobDirectory = server.scratch.resolve("jobs/screening/job_" + id).toFile();
		assertEquals(Arrays.asList("big-ldb1", "big-ldb101", "big-ldb201", "pharmacophores.pmz", "small-ldb1"),
				sorted(jobDirectory.list()));

		status = awaitEnd(server, id);
		assertTrue(status.isFinished());
		assertEquals(280, status.getCompoundsScreened());
		assertEquals(93, status.getCurrentHitCount());
		for (SchedulerExecutionDTO execution : status.getSchedulerExecutions()) {
			assertEquals("Done", execution.getSchedulerStatus());
			assertEquals(100, execution.getProgress());
		}
		String hits = server.get("/jobs/screening/" + id + "/hitlist", String.class);
		// Counts records by their "$$$$" terminators, 4 characters each. big3, big201 and small30
		// are hits because their numbers are multiples of three.
		assertEquals(93, (hits.length() - hits.replace("$$$$", "").length()) / 4);
		assertTrue(hits.contains("big3\n") && hits.contains("big201\n") && hits.contains("small30\n"));
		assertEquals("pharmacophore", server.get("/jobs/screening/" + id + "/pharmacophores", String.class));

		ScreeningJobSessionDTO session = server.get("/jobs/screening/" + id + "/session", ScreeningJobSessionDTO.class);
		assertEquals(2, session.getScreeningDatabasePropertiesDTOs().size());
		assertEquals(280, session.getJobStatus().getCompoundsScreened());

		// the restarted sub-job runs again under a new scheduler id
		Long oldId = status.getSchedulerExecutions().get(1).getSchedulerId();
		// Restarts the second execution, which covers molecules 101-200, by its scheduler id.
		// After the rerun the total stays at 280, so the rerun chunk is not counted twice.
		String newId = server.call(HttpMethod.POST, "/jobs/screening/" + oldId + "/restart", String.class).getBody();
		assertFalse(newId.equals(oldId.toString()));
		status = awaitEnd(server, id);
		assertTrue(status.isFinished());
		assertEquals(Long.valueOf(newId), status.getSchedulerExecutions().get(1).getSchedulerId());
		assertEquals(280, status.getCompoundsScreened());
	}

	@Test
	public void statusesFilterByLibraryAndPharmacophore() throws Exception {
		// A server of its own, so that only these two jobs are listed for alice, in submission
		// order.
		TestServer own = startWithLibraries("slurm");
		try {
			String first = submit(own, request("first", 0, small), "p".getBytes()).getBody();
			ScreeningRequestDTO other = request("second", 0, big);
			other.setPharmacophoreNames(Arrays.asList("query2"));
			String second = submit(own, other, "p".getBytes()).getBody();
			// An empty query lists all jobs. The two filters combine so that a job must match
			// both, which is why small.ldb together with query2 lists none.
			assertEquals(Arrays.asList(first, second), ids(own, ""));
			assertEquals(Arrays.asList(first), ids(own, "?databaseName=small.ldb"));
			assertEquals(Arrays.asList(second), ids(own, "?pharmacophoreName=query2"));
			assertEquals(Arrays.asList(second), ids(own, "?databaseName=big.ldb&pharmacophoreName=query2"));
			assertEquals(Arrays.asList(), ids(own, "?databaseName=small.ldb&pharmacophoreName=query2"));
		} finally {
			own.stop();
		}
	}

	@Test
	public void runningJobIsCanceledOnceAndDeleted() throws Exception {
		// big.ldb in a single chunk runs long enough to be seen Running and to be canceled before
		// all 250 molecules are screened.
		String id = submit(server, request("cancel", 0, big), "p".getBytes()).getBody();
		TestServer.await(() -> "Running".equals(status(server, id).getSchedulerExecutions().get(0).getSchedulerStatus()));
		assertEquals("Job successfully canceled.", server.call(HttpMethod.POST, "/jobs/screening/" + id + "/cancel", String.class).getBody());
		ScreeningJobStatusDTO status = status(server, id);
		assertEquals(JobState.FINISHED_CANCELED, status.getJobState());
		assertTrue(status.getCompoundsScreened() < 250);
		// A second cancel of the same job answers 500 with its own message.
		ResponseEntity<String> again = server.call(HttpMethod.POST, "/jobs/screening/" + id + "/cancel", String.class);
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, again.getStatusCode());
		assertEquals("Job has already been canceled previously!", again.getBody());

		// A delete after the cancel removes the job folder and the record.
		assertEquals(HttpStatus.OK, server.call(HttpMethod.DELETE, "/jobs/screening/" + id, String.class).getStatusCode());
		assertFalse(server.scratch.resolve("jobs/screening/job_" + id).toFile().exists());
		assertEquals("The requested Job ID does not exist: " + id,
				server.call(HttpMethod.GET, "/jobs/screening/" + id + "/status", String.class).getBody());
	}

	@Test
	public void finishedJobHasNothingToCancel() throws Exception {
		String id = submit(server, request("finished", 0, small), "p".getBytes()).getBody();
		awaitEnd(server, id);
		// Once a job has ended there is nothing left to cancel, and the answer is 500.
		ResponseEntity<String> answer = server.call(HttpMethod.POST, "/jobs/screening/" + id + "/cancel", String.class);
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, answer.getStatusCode());
		assertTrue(answer.getBody().startsWith("The requested job ID is not associated with any currently pending"));
	}

	@Test
	public void submissionDetailsComeFromTheSettings() {
		ScreeningSubmissionDetailsDTO details = server.get("/jobs/screening/submissionDetails", ScreeningSubmissionDetailsDTO.class);
		// Expected server defaults: one core, no splitting and one slot per job.
		assertEquals(1, details.getIscreenCores());
		assertEquals(0, details.getMaxChunkSize());
		assertEquals(1, details.getSchedulerSlotsPerJob());
	}

	@Test
	public void checkedErrorsAnswerTheirMessages() {
		// 99 is rejected, while the split tests show that 100 is accepted.
		assertEquals("Please provide a maximum chunk size of more than 100 molecules.",
				submit(server, request("chunk", 99, big), "p".getBytes()).getBody());
		ScreeningDatabasePropertiesDTO unknown = new ScreeningDatabasePropertiesDTO("gone.ldb", "0123", "n/a");
		// Unknown libraries are listed by name, each followed by a comma.
		assertEquals("Failed - Database(s) not present on server: gone.ldb,",
				submit(server, request("unknown", 0, unknown), "p".getBytes()).getBody());
		assertEquals("Duplicate database! Please use each database only once per screening experiment to avoid "
				+ "wasting computational resources.", submit(server, request("twice", 0, small, small), "p".getBytes()).getBody());
		assertEquals("Failed - Failed to store empty file query.pmz",
				submit(server, request("empty", 0, small), new byte[0]).getBody());
		// The job name "1 bad" fails request validation with 400, and the field and its value are
		// named in the answer.
		ResponseEntity<String> badName = submit(server, request("1 bad", 0, small), "p".getBytes());
		assertEquals(HttpStatus.BAD_REQUEST, badName.getStatusCode());
		assertEquals("Validation error(s):\nInvalid value submitted for jobName: 1 bad", badName.getBody());
	}

	private static List<String> ids(TestServer server, String query) {
		List<String> ids = new ArrayList<>();
		// Statuses of alice's jobs, with the optional query string appended; the ids come from
		// getInternadId as the DTO names it.
		for (ScreeningJobStatusDTO status : server.get("/jobs/screening/alice/statuses" + query, ScreeningJobStatusDTO[].class)) {
			ids.add(status.getInternadId().toString());
		}
		return ids;
	}

	private static List<String> sorted(String[] names) {
		// Sorts in place, because File.list gives no fixed order.
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
