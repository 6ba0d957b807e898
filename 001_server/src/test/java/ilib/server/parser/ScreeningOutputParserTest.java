/*
 * Drives aggregateJobStatus over a screening job with one grid execution, scheduler id 7, on a
 * library of 10 compounds. Each test writes that sub-job's progress file where PathUtils places it
 * and lets a mocked executor give the scheduler status. Counts, hits and progress are then read
 * from the filled status object, while the job's end state and error texts are read from the job
 * and execution entities, which the parser changes in place.
 */
package ilib.server.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ilib.server.api.dto.JobStatusDTO.JobState;
import ilib.server.api.dto.screening.ScreeningJobStatusDTO;
import ilib.server.grid.AbstractClusterExecutor;
import ilib.server.persistence.entity.GridExecution;
import ilib.server.persistence.entity.JobStatus;
import ilib.server.persistence.entity.ScreeningDatabase;
import ilib.server.persistence.entity.ScreeningGridExecution;
import ilib.server.persistence.entity.ScreeningJob;
import ilib.server.persistence.entity.ScreeningJobDatabaseUsage;
import ilib.server.persistence.entity.ScreeningJobDatabaseUsageId;
import ilib.server.persistence.service.ScreeningJobService;
import ilib.server.utils.PathUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Progress, hit and error parsing of one 10-molecule sub-job, and how the job ends.
 */
public class ScreeningOutputParserTest {

	/**
	 * Built directly, so setUp injects its path helper, executor and job service by reflection.
	 */
	private final ScreeningOutputParser parser = new ScreeningOutputParser();
	private final AbstractClusterExecutor executor = mock(AbstractClusterExecutor.class);
	private ScreeningJob job;
	private GridExecution execution;

	@Before
	public void setUp() throws Exception {
		ReflectionTestUtils.setField(parser, "pathUtils", new PathUtils());
		ReflectionTestUtils.setField(parser, "clusterExecutor", executor);
		ReflectionTestUtils.setField(parser, "screeningJobService", mock(ScreeningJobService.class));
		job = new ScreeningJob();
		job.setDirectory(Files.createTempDirectory("screening-job").toString());
		// The last argument, 10, is the total the status reports and the count an ended sub-job is
		// measured against.
		ScreeningDatabase library = new ScreeningDatabase("/libraries/lib.ldb", "n/a", "hash", "lib.ldb", 10);
		job.setScreeningJobDatabaseUsages(Collections.singletonList(
				new ScreeningJobDatabaseUsage("n/a", new ScreeningJobDatabaseUsageId(library, job))));
		// The execution names the library path given above, is linked to the job in both
		// directions, and is the job's only execution.
		execution = new ScreeningGridExecution("/libraries/lib.ldb:n/a", -1, -1, -1L);
		execution.setSchedulerId("7");
		execution.setJob(job);
		job.setGridExecutions(Arrays.asList(execution));
	}

	/**
	 * Sets the scheduler's answer for id 7, writes the progress lines to the sub-job's file, then
	 * fills a fresh status object; the job and execution change as a side effect.
	 */
	private ScreeningJobStatusDTO parse(String schedulerStatus, String progressLines) throws Exception {
		when(executor.getJobProgramStatus("7")).thenReturn(schedulerStatus);
		Path progressFile = Paths.get(new PathUtils().getErrorAndProgressOutputFileForId(job, execution.getFileIdentifier()));
		Files.createDirectories(progressFile.getParent());
		Files.write(progressFile, progressLines.getBytes());
		ScreeningJobStatusDTO status = new ScreeningJobStatusDTO();
		parser.aggregateJobStatus(status, job);
		return status;
	}

	@Test
	public void runningJobReportsHalfTheValCountAndTheLatestHits() throws Exception {
		// Compounds screened are half the first number of the newest VAL line, 8 / 2 = 4, while
		// progress is its last number, 40; hits come from the newest Screening message, 2, not the
		// earlier 0.
		ScreeningJobStatusDTO status = parse("Running",
				"VAL=2=10\nMSG=Screening (0 hits)\nVAL=8=40\nMSG=Screening (2 hits) in lib\n");
		assertEquals(4, status.getCompoundsScreened());
		assertEquals(2, status.getCurrentHitCount());
		assertEquals(40, status.getSchedulerExecutions().get(0).getProgress());
		assertEquals(10, status.getTotalAmountCompounds());
		assertTrue(job.isRunningOrPending());
	}

	@Test
	public void endedJobSucceedsOnlyWhenEveryMoleculeWasScreened() throws Exception {
		// VAL=20 halves to 10, equal to the library's total, so the ended sub-job counts as a
		// success and keeps Done.
		ScreeningJobStatusDTO status = parse("Done", "VAL=20=100\nMSG=Screening (3 hits)\n");
		assertEquals(JobStatus.FINISHED_SUCCESS, job.getJobStatus());
		assertTrue(status.isFinished());
		assertEquals(10, status.getCompoundsScreened());
		assertEquals("Done", status.getSchedulerExecutions().get(0).getSchedulerStatus());

		setUp();
		// Only 4 of 10 compounds were screened when the scheduler said Done, so the sub-job turns
		// to Failed with a shortfall message and the job's message names scheduler id 7.
		status = parse("Done", "VAL=8=40\nMSG=Screening (1 hits)\n");
		assertEquals(JobStatus.FINISHED_ERROR, job.getJobStatus());
		assertEquals(JobState.FINISHED_ERROR, status.getJobState());
		assertEquals("Failed", status.getSchedulerExecutions().get(0).getSchedulerStatus());
		assertEquals("Less compounds screened than total 4 vs 10 (lib-ldb-1), ", execution.getErrorMessage());
		assertEquals("Job could not be finished successfully. Errors during scheduler executions 7.", job.getErrorMessage());
	}

	@Test
	public void errorLineBecomesTheSubJobsErrorAndKnownOnesAreTranslated() throws Exception {
		// An ERROR line becomes the sub-job's error text as written, ahead of the shortfall
		// message.
		parse("Done", "VAL=8=40\nMSG=Screening (1 hits)\nERROR: Could not open screening database\n");
		assertEquals("ERROR: Could not open screening database", execution.getErrorMessage());
		assertEquals(JobStatus.FINISHED_ERROR, job.getJobStatus());

		setUp();
		// A license failure is reported at job level with a message beginning "Licensing error:",
		// and a Failed scheduler state ends the job.
		parse("Failed", "SEVERE ERROR: License check failed\n");
		assertTrue(job.getErrorMessage().startsWith("Licensing error:"));
		assertFalse(job.isRunningOrPending());
	}
}
