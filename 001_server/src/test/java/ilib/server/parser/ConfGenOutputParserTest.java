/*
 * Drives createCurrentConfgenJobStatusDTO over a job with two grid executions, whose scheduler ids
 * 1 and 2 are answered by a mocked cluster executor. Each test writes a progress file per sub-job
 * at the path PathUtils gives for it, so the parser reads real files while every service around it
 * is a mock. The assertions pin how per-sub-job progress, the job's overall percent and state, the
 * error messages and the request for post-processing follow from those files and the scheduler's
 * answer.
 */
package ilib.server.parser;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import ilib.server.AsyncTaskHandler;
import ilib.server.api.dto.confgen.ConfGenJobStatusDTO;
import ilib.server.grid.AbstractClusterExecutor;
import ilib.server.persistence.entity.ConfGenGridExecution;
import ilib.server.persistence.entity.ConfgenJob;
import ilib.server.persistence.entity.GridExecution;
import ilib.server.persistence.entity.JobStatus;
import ilib.server.persistence.service.ConfgenJobService;
import ilib.server.utils.PathUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Progress and error parsing of a two-chunk conformer generation job, and the step to
 * post-processing.
 */
public class ConfGenOutputParserTest {

	/**
	 * Created directly rather than by Spring, so setUp must inject every collaborator it reads.
	 */
	private final ConfGenOutputParser parser = new ConfGenOutputParser();
	/**
	 * Mocked so each test picks the scheduler's answer for each scheduler id.
	 */
	private final AbstractClusterExecutor executor = mock(AbstractClusterExecutor.class);
	/**
	 * Mocked to check whether the parser asks for post-processing of job 5.
	 */
	private final AsyncTaskHandler asyncTaskHandler = mock(AsyncTaskHandler.class);
	/**
	 * Rebuilt in setUp, which a test may call again to start from a fresh job in a new temp
	 * folder.
	 */
	private ConfgenJob job;

	@Before
	public void setUp() throws Exception {
		ReflectionTestUtils.setField(parser, "pathUtils", new PathUtils());
		ReflectionTestUtils.setField(parser, "clusterExecutor", executor);
		ReflectionTestUtils.setField(parser, "asyncTaskHandler", asyncTaskHandler);
		ReflectionTestUtils.setField(parser, "confgenJobService", mock(ConfgenJobService.class));
		job = new ConfgenJob();
		job.setId(5L);
		job.setDirectory(Files.createTempDirectory("confgen-job").toString());
		GridExecution first = new ConfGenGridExecution(1, 10, -1L);
		first.setSchedulerId("1");
		GridExecution second = new ConfGenGridExecution(11, 20, -1L);
		second.setSchedulerId("2");
		job.setGridExecutions(Arrays.asList(first, second));
	}

	/**
	 * Gives both sub-jobs the same scheduler status and writes each its own progress lines before
	 * parsing, so the tests vary only the file contents between the two.
	 */
	private ConfGenJobStatusDTO parse(String status, String firstLines, String secondLines) throws Exception {
		when(executor.getJobProgramStatus("1")).thenReturn(status);
		when(executor.getJobProgramStatus("2")).thenReturn(status);
		write(job.getGridExecutions().get(0), firstLines);
		write(job.getGridExecutions().get(1), secondLines);
		return parser.createCurrentConfgenJobStatusDTO(job);
	}

	private void write(GridExecution execution, String lines) throws Exception {
		// The path comes from the same PathUtils method the parser uses, keyed by the execution's
		// file identifier, so both sides meet on one file; its parent folders are created first
		// because the job folder is new.
		Path file = Paths.get(new PathUtils().getErrorAndProgressOutputFileForId(job, execution.getFileIdentifier()));
		Files.createDirectories(file.getParent());
		Files.write(file, lines.getBytes());
	}

	@Test
	public void progressIsCappedAt99OutsideCollectingResults() throws Exception {
		// Progress is expected to be the last number of the newest VAL line; the first sub-job's
		// 100 is cut to 99 because it has not reached Collecting Results, and the job's percent is
		// the integer mean (99 + 40) / 2 = 69.
		ConfGenJobStatusDTO status = parse("Running", "MSG=Generating conformers\nVAL=10=100\n", "MSG=Generating conformers\nVAL=4=40\n");
		assertEquals(99, status.getSchedulerExecutions().get(0).getProgress());
		assertEquals(40, status.getSchedulerExecutions().get(1).getProgress());
		assertEquals((99 + 40) / 2, status.getProgressPercent());
		assertEquals(JobStatus.RUNNING_OR_PENDING, job.getJobStatus());
		verify(asyncTaskHandler, never()).finishConfGenJob(5L);
	}

	@Test
	public void everySubJobAtHundredStartsPostProcessing() throws Exception {
		// With Collecting Results in both files and the scheduler at Done, the job moves to
		// POST_PROCESSING and job 5 is handed to finishConfGenJob, while the reported percent
		// stays at 99 and the status is not yet finished.
		String collected = "MSG=Generating conformers\nVAL=10=100\nMSG=Collecting Results\n";
		ConfGenJobStatusDTO status = parse("Done", collected, collected);
		assertEquals(JobStatus.POST_PROCESSING, job.getJobStatus());
		verify(asyncTaskHandler).finishConfGenJob(5L);
		assertEquals(99, status.getProgressPercent());
		assertEquals(false, status.isFinished());
	}

	@Test
	public void endedSubJobBelowHundredOrWithAnErrorLineFailsTheJob() throws Exception {
		// The second sub-job reaches 100 but never Collecting Results before the scheduler says
		// Done, so it is reported Failed and the whole job ends in error.
		String collected = "VAL=10=100\nMSG=Collecting Results\n";
		ConfGenJobStatusDTO status = parse("Done", collected, "MSG=Generating conformers\nVAL=10=100\n");
		assertEquals("Failed", status.getSchedulerExecutions().get(1).getSchedulerStatus());
		assertEquals(JobStatus.FINISHED_ERROR, job.getJobStatus());

		// A fresh job and folder are needed because the first case already changed the job's
		// state; the asyncTaskHandler mock is kept, so the never() check at the end covers both
		// cases.
		setUp();
		// An ERROR line becomes the sub-job's error message as written and its progress drops to
		// 0, and the job's message names the failed scheduler id, 2.
		status = parse("Done", collected, "MSG=Generating conformers\nERROR: Cannot read settings file\n");
		assertEquals("ERROR: Cannot read settings file", job.getGridExecutions().get(1).getErrorMessage());
		assertEquals(0, status.getSchedulerExecutions().get(1).getProgress());
		assertEquals(JobStatus.FINISHED_ERROR, job.getJobStatus());
		assertEquals("Job could not be finished successfully. Errors during scheduler executions 2.", job.getErrorMessage());
		verify(asyncTaskHandler, never()).finishConfGenJob(5L);
	}
}
