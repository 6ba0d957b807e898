/*
 * Calls TaskScheduler's update and move tasks directly as beans, on a server started with test
 * libraries and with moving of finished jobs switched on. Each test submits jobs over HTTP, waits
 * for the scheduler side, then runs a task and checks stored states and folders. Both tests share
 * one server, so jobs of one may still be present while the other runs.
 */
package ilib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilib.server.api.dto.screening.ScreeningJobStatusDTO;
import ilib.server.api.dto.screening.ScreeningRequestDTO;
import ilib.server.controller.jobs.confgen.ConfGenJobsTest;
import ilib.server.controller.jobs.screening.ScreeningJobsTest;
import ilib.server.grid.AbstractClusterExecutor;
import ilib.server.persistence.entity.Job;
import ilib.server.persistence.entity.JobStatus;
import ilib.server.persistence.entity.ScreeningJob;
import ilib.server.persistence.service.ConfgenJobService;
import ilib.server.persistence.service.ScreeningJobService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The scheduled tasks, called through the application context while no request asks for the
 * jobs' states.
 */
public class TaskSchedulerTest {

	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = ScreeningJobsTest.startWithLibraries("slurm", "--move_finished_jobs=true");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static <T> T inTransaction(Supplier<T> work) {
		// Runs the supplier in a transaction so that lazy associations, such as a job's grid
		// executions, can be loaded outside a request.
		return new TransactionTemplate(server.context.getBean(PlatformTransactionManager.class)).execute(status -> work.get());
	}

	/** Waits until the job's scheduler jobs have left the queue. */
	private static void awaitSchedulerEnd(Supplier<Job> job) throws InterruptedException {
		AbstractClusterExecutor executor = server.context.getBean(AbstractClusterExecutor.class);
		// Collects the scheduler ids as strings inside the transaction; the polling below runs
		// outside it.
		List<String> schedulerIds = inTransaction(() -> job.get().getGridExecutions().stream()
				.map(execution -> execution.getSchedulerId().toString()).collect(Collectors.toList()));
		for (String schedulerId : schedulerIds) {
			TestServer.await(() -> {
				try {
					// Any exception from the executor counts as not done yet, so the loop keeps
					// polling.
					return executor.getJobProgramStatus(schedulerId).equals("Done");
				} catch (Exception e) {
					return false;
				}
			});
		}
	}

	@Test
	public void updatesBringJobStatesUpToDateAndStartPostProcessing() throws Exception {
		ScreeningJobService screeningJobService = server.context.getBean(ScreeningJobService.class);
		ConfgenJobService confgenJobService = server.context.getBean(ConfgenJobService.class);
		TaskScheduler taskScheduler = server.context.getBean(TaskScheduler.class);

		Long screening = Long.valueOf(ScreeningJobsTest.submit(server, ScreeningJobsTest.request("scheduled", 0,
				ScreeningJobsTest.small), "p".getBytes()).getBody());
		Long confgen = Long.valueOf(ConfGenJobsTest.submit(server, ConfGenJobsTest.request("icon-best", 2, "scheduled.ldb"),
				"in.smi", ConfGenJobsTest.smiles("s", 5)).getBody());
		awaitSchedulerEnd(() -> screeningJobService.findByID(screening));
		awaitSchedulerEnd(() -> confgenJobService.findByID(confgen));
		// The scheduler side has ended, yet the stored state still reads running: the update task
		// is what moves it on.
		assertEquals(JobStatus.RUNNING_OR_PENDING, screeningJobService.findByID(screening).getJobStatus());

		taskScheduler.updateScreeningJobs();
		ScreeningJob job = screeningJobService.findByID(screening);
		assertEquals(JobStatus.FINISHED_SUCCESS, job.getJobStatus());
		// The task also stores the screened-molecule counter, here 30 for this request.
		assertEquals(30, job.getCurrentCompundsScreened());

		taskScheduler.updateConfGenJobs();
		// The conformer job finishes after the task returns, so the test polls for
		// FINISHED_SUCCESS; the merged library then appears under libraries/confgen.
		TestServer.await(() -> confgenJobService.findByID(confgen).getJobStatus() == JobStatus.FINISHED_SUCCESS);
		assertTrue(Files.isDirectory(server.scratch.resolve("libraries/confgen/scheduled.ldb")));
	}

	@Test
	public void moveTakesFinishedScreeningJobsOnlyAndTheyAreStillServed() throws Exception {
		String finished = ScreeningJobsTest.submit(server, ScreeningJobsTest.request("done", 0, ScreeningJobsTest.small),
				"p".getBytes()).getBody();
		ScreeningRequestDTO ofDollarUser = ScreeningJobsTest.request("dollar", 0, ScreeningJobsTest.small);
		// A user name with a dollar sign checks that the finished folder takes the name literally,
		// as finished/bob$1.
		ofDollarUser.setUsername("bob$1");
		String finishedOfDollarUser = ScreeningJobsTest.submit(server, ofDollarUser, "p".getBytes()).getBody();
		assertTrue(ScreeningJobsTest.awaitEnd(server, finished).isFinished());
		assertTrue(ScreeningJobsTest.awaitEnd(server, finishedOfDollarUser).isFinished());
		// Submitted on the big library without waiting for it; its folder must stay under
		// jobs/screening after the move.
		String running = ScreeningJobsTest.submit(server, ScreeningJobsTest.request("running", 0, ScreeningJobsTest.big),
				"p".getBytes()).getBody();

		server.context.getBean(TaskScheduler.class).moveJobDirectories();
		Path moved = server.scratch.resolve("finished/alice/job_" + finished);
		assertTrue(Files.isDirectory(moved));
		// A moved folder leaves jobs/screening and lands under finished/<user>/job_<id>.
		assertFalse(Files.exists(server.scratch.resolve("jobs/screening/job_" + finished)));
		assertTrue(Files.isDirectory(server.scratch.resolve("jobs/screening/job_" + running)));
		assertTrue(Files.isDirectory(server.scratch.resolve("finished/bob$1/job_" + finishedOfDollarUser)));

		ScreeningJobStatusDTO status = ScreeningJobsTest.status(server, finished);
		assertTrue(status.isFinished());
		assertEquals("", status.getErrorMessage());
		String hits = server.get("/jobs/screening/" + finished + "/hitlist", String.class);
		// Counts $$$$ record separators: each is four characters long, so the length removed
		// divided by 4 gives 10 hits.
		assertEquals(10, (hits.length() - hits.replace("$$$$", "").length()) / 4);
		assertEquals(HttpStatus.OK, server.call(HttpMethod.DELETE, "/jobs/screening/" + finished, String.class).getStatusCode());
		// Deleting a moved job removes its folder at the new place.
		assertFalse(Files.exists(moved));
		assertTrue(ScreeningJobsTest.awaitEnd(server, running).isFinished());
	}
}
