/*
 * Checks that AsyncTaskHandler.parseConfGenStatistics, invoked by reflection on a handler that is
 * given only a PathUtils, adds each sub-job's non-error log figures into one statistics object
 * that carries the job's id.
 */
package ilib.server;

import static org.junit.Assert.assertEquals;

import ilib.server.persistence.entity.ConfGenGridExecution;
import ilib.server.persistence.entity.ConfGenStatistics;
import ilib.server.persistence.entity.ConfgenJob;
import ilib.server.persistence.entity.GridExecution;
import ilib.server.utils.PathUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class AsyncTaskHandlerTest {

	@Test
	public void statisticsAreSummedOverSubJobsUpToTheImportErrorsLine() throws Exception {
		AsyncTaskHandler handler = new AsyncTaskHandler();
		ReflectionTestUtils.setField(handler, "pathUtils", new PathUtils());
		ConfgenJob job = new ConfgenJob();
		job.setId(3L);
		job.setDirectory(Files.createTempDirectory("confgen-job").toString());
		// The constructor ignores its jobID argument; the file identifiers come out as chunk1 and
		// chunk11.
		GridExecution first = new ConfGenGridExecution(1, 10, -1L);
		GridExecution second = new ConfGenGridExecution(11, 20, -1L);
		job.setGridExecutions(Arrays.asList(first, second));
		// The 100 before the Import errors line must not be counted: the expected inserted total
		// of 18 is the 8 here plus the 10 in the second log.
		write(job, first, "Molecules inserted: 100\nImport errors: 1\nMolecules inserted: 8\nRemoved duplicates: 2\n"
				+ "Conformation Generation failed: 1\nExecution time: 2.5s\n");
		write(job, second, "Import errors: 0\nMolecules inserted: 10\nMolecules updated: 3\nMolecules retained: 4\n"
				+ "Molecules dropped: 5\nExecution time: 1.5s\n");

		ConfGenStatistics statistics = ReflectionTestUtils.invokeMethod(handler, "parseConfGenStatistics", job);
		assertEquals(Long.valueOf(3), statistics.getId());
		assertEquals(18, statistics.getInsertedEntries());
		assertEquals(1, statistics.getImportFailed());
		assertEquals(2, statistics.getRemovedDuplicates());
		assertEquals(1, statistics.getConfGenFailed());
		assertEquals(3, statistics.getUpdatedEntries());
		assertEquals(4, statistics.getRetainedEntries());
		assertEquals(5, statistics.getDroppedEntries());
		// Execution times add as floats, 2.5 plus 1.5 giving 4.0, checked within 0.001.
		assertEquals(4.0f, statistics.getExecutionTime(), 0.001);
	}

	private void write(ConfgenJob job, GridExecution execution, String log) throws Exception {
		// Writes each log where PathUtils says the handler will read it, creating the sub-job
		// folder first.
		Path file = Paths.get(new PathUtils().getNonErrorLogOutputFileForId(job, execution.getFileIdentifier()));
		Files.createDirectories(file.getParent());
		Files.write(file, log.getBytes());
	}
}
