/*
 * Checks, without a running scheduler, the plain rules of the Slurm, Grid Engine and PBS backends:
 * how a job id is read from a submit command's answer, how each scheduler's state codes map to the
 * program's state texts, and which lines the preamble builders write into a submit file. The
 * preamble tests set a settings object and a path helper into fresh executors by reflection, then
 * call the builder by its method name on a throwaway job. A renamed field or method therefore
 * shows up only as a reflection failure at run time, not as a compile error.
 */
package ilib.server.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilib.server.SettingsManager;
import ilib.server.api.dto.screening.ScreeningSubmissionDetailsDTO;
import ilib.server.grid.pbs.PbsConstantUtils;
import ilib.server.grid.sge.SgeCommandLineEngine;
import ilib.server.grid.sge.SgeConstantUtils;
import ilib.server.grid.slurm.SlurmCommandLineEngine;
import ilib.server.grid.slurm.SlurmConstantUtils;
import ilib.server.grid.slurm.SlurmExecutor;
import ilib.server.persistence.entity.ScreeningGridExecution;
import ilib.server.persistence.entity.ScreeningJob;
import ilib.server.utils.PathUtils;

import java.nio.file.Files;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The rules the scheduler backends rest on: job ids, state mappings and submit-file preambles.
 */
public class SchedulerRulesTest {

	@Test
	public void jobIdsAreReadFromTheSubmitAnswers() {
		// Slurm ids are expected both inside the full sbatch sentence and as a bare number with a
		// leading space and a trailing newline, so the parser must cope with both.
		assertEquals("103", SlurmCommandLineEngine.parseJobId("Submitted batch job 103\n"));
		assertEquals("104", SlurmCommandLineEngine.parseJobId(" 104\n"));
		// An answer with no number must throw IllegalStateException; the AssertionError after the
		// call fires only if the parser returned instead of throwing.
		try {
			SlurmCommandLineEngine.parseJobId("sbatch: error: Batch job submission failed");
			throw new AssertionError("no id expected");
		} catch (IllegalStateException expected) {
		}
		// For Grid Engine the id is the number after "Your job", even when a warning line comes
		// first or a job-array line follows; in the last case 8 is expected, not 2.
		assertEquals("12", SgeCommandLineEngine.parseJobId("Your job 12 (\"job_3\") has been submitted\n"));
		assertEquals("7", SgeCommandLineEngine.parseJobId("warning: no suitable queues\nYour job 7 (\"test\") has been submitted"));
		assertEquals("8", SgeCommandLineEngine.parseJobId(
				"Your job 8 (\"test\") has been submitted\nJob-array tasks 2-2 (\"test\") have been submitted"));
	}

	@Test
	public void schedulerStatesMapToProgramStates() {
		// An empty Slurm code is expected to map to Done, CG still counts as Running, CA counts as
		// Failed, and an unknown code such as XX must fall back to Undetermined rather than throw.
		String[][] slurm = {{"PD", "Queued and Active"}, {"R", "Running"}, {"CG", "Running"}, {"", "Done"},
				{"CA", "Failed"}, {"XX", "Undetermined"}};
		for (String[] mapping : slurm) {
			// The code itself is the assertion message, so a failure names the state that mapped
			// wrongly.
			assertEquals(mapping[0], mapping[1], SlurmConstantUtils.getStatusStringForSlurmCode(mapping[0]));
		}
		String[][] sge = {{"qw", "Queued and Active"}, {"t", "Running"}, {"r", "Running"}, {"dr", "Failed"},
				{"Eqw", "Failed"}, {"U", "Done"}};
		for (String[] mapping : sge) {
			assertEquals(mapping[0], mapping[1], SgeConstantUtils.getStatusStringForSgeCode(mapping[0]));
		}
		// Grid Engine states also arrive as integer codes, and each of these four must map to one
		// of the program's state texts.
		assertEquals("Queued and Active", SgeConstantUtils.getStatusStringForIntCode(16));
		assertEquals("Running", SgeConstantUtils.getStatusStringForIntCode(32));
		assertEquals("Done", SgeConstantUtils.getStatusStringForIntCode(48));
		assertEquals("Failed", SgeConstantUtils.getStatusStringForIntCode(64));
		// R and C are the two letters the PBS client's qstat reports, for a running and an ended
		// job.
		assertEquals("Running", PbsConstantUtils.getStatusStringForPBSLetter("R"));
		assertEquals("Done", PbsConstantUtils.getStatusStringForPBSLetter("C"));
	}

	/**
	 * Sets the executor's settingsManager and pathUtils fields, builds a job in a fresh temp
	 * folder, and invokes the named private builder with a buffer, the job, a grid execution and
	 * the request details; the result is whatever that builder appended.
	 */
	private static String preamble(AbstractClusterExecutor executor, String methodName, SettingsManager settings,
			ScreeningSubmissionDetailsDTO details) throws Exception {
		ReflectionTestUtils.setField(executor, "settingsManager", settings);
		ReflectionTestUtils.setField(executor, "pathUtils", new PathUtils());
		ScreeningJob job = new ScreeningJob();
		// The newline in the name lets the tests check that each preamble writes the name on one
		// line, with the newline turned into a space.
		job.setName("first\nsecond");
		job.setDirectory(Files.createTempDirectory("preamble").toString());
		StringBuffer buffer = new StringBuffer();
		ReflectionTestUtils.invokeMethod(executor, methodName, buffer, job,
				new ScreeningGridExecution("/l.ldb:n/a", 1, 10, -1L), details);
		return buffer.toString();
	}

	/**
	 * The Slurm partition and the Grid Engine queue share one value, and both option strings share
	 * another, so one helper serves every backend; the parallel environment is fixed to smp, which
	 * the Grid Engine preamble then names.
	 */
	private static SettingsManager settings(String partitionAndQueue, String optionString) {
		SettingsManager settings = new SettingsManager();
		settings.setSlurmPartition(partitionAndQueue);
		settings.setSgeQueue(partitionAndQueue);
		settings.setSlurmOptionString(optionString);
		settings.setSgeOptionString(optionString);
		settings.setSgeParallelEnvironment("smp");
		return settings;
	}

	@Test
	public void slurmPreambleNamesThePartitionOnlyWhenSetAndPrefersTheRequestsOptions() throws Exception {
		// An empty partition must give no --partition line, and the settings' option string is
		// used because the request brings an empty one. The fourth details argument, -5 here and 5
		// below, gives --nice=5 both times, so its sign is dropped; the fifth, 2, becomes
		// --ntasks.
		String preamble = preamble(new SlurmExecutor(), "addSLURMPreamble", settings("", "--mem=1G"),
				new ScreeningSubmissionDetailsDTO(1, 0, 0, -5, 2, ""));
		assertTrue(preamble.contains("#SBATCH -J first second\n"));
		assertTrue(preamble.contains("#SBATCH --nice=5\n"));
		assertTrue(preamble.contains("#SBATCH --ntasks=2\n"));
		assertFalse(preamble.contains("--partition"));
		assertTrue(preamble.contains("#SBATCH --mem=1G\n"));

		// Once the request brings its own options, they replace the settings' string entirely (no
		// --mem=1G), and their newline becomes a space on a single #SBATCH line.
		preamble = preamble(new SlurmExecutor(), "addSLURMPreamble", settings("debug", "--mem=1G"),
				new ScreeningSubmissionDetailsDTO(1, 0, 0, 5, 1, "--time=5\n--exclusive"));
		assertTrue(preamble.contains("#SBATCH --partition=debug\n"));
		assertTrue(preamble.contains("#SBATCH --nice=5\n"));
		assertTrue(preamble.contains("#SBATCH --time=5 --exclusive\n"));
		assertFalse(preamble.contains("--mem=1G"));
	}

	@Test
	public void gridEngineAndPbsPreamblesGiveANegativePriority() throws Exception {
		// Grid Engine writes the fourth argument as a negative -p value whether it is 5 or -5, and
		// the fifth argument becomes the slot count of the smp parallel environment.
		String sge = preamble(new ilib.server.grid.sge.SgeCmdExecutor(), "addSGEPreamble", settings("", "-l h_vmem=1G"),
				new ScreeningSubmissionDetailsDTO(1, 0, 0, 5, 2, ""));
		assertTrue(sge.contains("#$ -N first second\n"));
		assertTrue(sge.contains("#$ -p -5\n"));
		assertTrue(sge.contains("#$ -pe smp 2\n"));
		// No -q line may appear while the queue setting is empty.
		assertFalse(sge.contains("#$ -q"));
		assertTrue(sge.contains("#$ -l h_vmem=1G\n"));
		// A set queue gives its -q line, and again the request's option string wins over the
		// settings' h_vmem option.
		sge = preamble(new ilib.server.grid.sge.SgeCmdExecutor(), "addSGEPreamble", settings("all.q", "-l h_vmem=1G"),
				new ScreeningSubmissionDetailsDTO(1, 0, 0, -5, 2, "-l h_rt=60"));
		assertTrue(sge.contains("#$ -q all.q\n"));
		assertTrue(sge.contains("#$ -p -5\n"));
		assertTrue(sge.contains("#$ -l h_rt=60\n"));
		assertFalse(sge.contains("h_vmem"));

		// PBS also writes a negative priority and puts the fifth argument as ppn on a single node.
		String pbs = preamble(new ilib.server.grid.pbs.PbsExecutor(), "addPBSPreamble", settings("", ""),
				new ScreeningSubmissionDetailsDTO(1, 0, 0, 5, 3, ""));
		assertTrue(pbs.contains("#PBS -N first second\n"));
		assertTrue(pbs.contains("#PBS -p -5\n"));
		assertTrue(pbs.contains("#PBS -l nodes=1:ppn=3\n"));
	}
}
