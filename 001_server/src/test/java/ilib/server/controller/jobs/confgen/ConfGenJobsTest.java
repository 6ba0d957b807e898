/*
 * Submits conformer generation jobs as multipart requests to /jobs/confGen on a shared server
 * using the Slurm scheduler, then polls each job's status until it ends. The static helpers take
 * the server as an argument, so they work for this class's server as well as for servers a test
 * starts itself. A maxChunkSize above zero splits the input into chunk folders named after each
 * chunk's first molecule. The chunks are merged into one library under libraries/confgen, unless
 * merging is turned off, in which case each chunk becomes its own library inside a folder. The
 * tests also cover remote input files from per-user input folders, cancel, restart, delete and the
 * error messages of rejected submissions.
 */
package ilib.server.controller.jobs.confgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilib.server.TestServer;
import ilib.server.api.dto.JobStatusDTO.JobState;
import ilib.server.api.dto.confgen.ConfGenJobStatusDTO;
import ilib.server.api.dto.confgen.ConfGenRemoteInputFilesDTO;
import ilib.server.api.dto.confgen.ConfGenSubmissionDetailsDTO;
import ilib.server.api.dto.confgen.ConfgenRequestDTO;
import ilib.server.api.dto.confgen.ConfgenSettingsDTO;
import ilib.server.api.dto.screening.AvailableLibrariesDTO;
import ilib.server.api.dto.screening.ScreeningDatabasePropertiesDTO;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Conformer generation jobs through HTTP, on the local Slurm with the tool stand-ins.
 */
public class ConfGenJobsTest {

	/**
	 * Shared by all tests in the class; jobs and libraries from earlier tests stay on it.
	 */
	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer("slurm");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	public static ConfgenRequestDTO request(String type, int maxChunkSize, String outputDatabaseName) {
		// The positional arguments are fixed values shared by every test; only the settings type
		// varies.
		ConfgenSettingsDTO settings = new ConfgenSettingsDTO(type, 20, false, false, false, false, 10, 30, 4000, 0.8,
				false, 600, false, null);
		// maxChunkSize 0 keeps the input in one chunk. With 10, for example, 25 molecules give
		// three sub-jobs: 10, 10 and 5.
		ConfgenRequestDTO request = new ConfgenRequestDTO(settings, new ConfGenSubmissionDetailsDTO(1, maxChunkSize, 0, ""));
		request.setJobName("confgen");
		// alice's input folder is one that TestServer creates, so remote input tests can place
		// files there.
		request.setUsername("alice");
		request.setOutputDatabaseName(outputDatabaseName);
		return request;
	}

	/**
	 * The error handler of TestServer reports no errors, so the body is the job id on success and
	 * the error message otherwise.
	 */
	public static ResponseEntity<String> submit(TestServer server, ConfgenRequestDTO request, String fileName, byte[] content) {
		return server.submit("/jobs/confGen", "confgenRequestDTO", request, fileName, content);
	}

	public static ConfGenJobStatusDTO status(TestServer server, String id) {
		return server.get("/jobs/confGen/" + id + "/status", ConfGenJobStatusDTO.class);
	}

	public static ConfGenJobStatusDTO awaitEnd(TestServer server, String id) throws InterruptedException {
		// A job counts as ended once it reports finished or once its state is anything other than
		// NOT_AVAILABLE, for example FINISHED_CANCELED. Each check can call the status endpoint
		// twice, and the final status is fetched once more.
		TestServer.await(() -> status(server, id).isFinished() || status(server, id).getJobState() != JobState.NOT_AVAILABLE);
		return status(server, id);
	}

	public static byte[] smiles(String prefix, int count) {
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			// Line i is "CC<i> <prefix><i>", so the SMILES within one file are all distinct.
			// Appending "CC21 …" to a file of 23 molecules repeats molecule 21.
			lines.append("CC").append(i).append(" ").append(prefix).append(i).append("\n");
		}
		return lines.toString().getBytes();
	}

	private static List<String> libraryNames(TestServer server) {
		List<String> names = new ArrayList<>();
		for (ScreeningDatabasePropertiesDTO library : server.get("/databases", AvailableLibrariesDTO.class)
				.getScreeningDatabasePropertiesDTOs()) {
			names.add(library.getName());
		}
		return names;
	}

	/** Submits one split and one unsplit conformer generation job and follows both to the end. */
	public static void generateSplitAndWhole(TestServer server) throws Exception {
		// 25 molecules at chunk size 10 give three scheduler executions; 5 molecules without
		// splitting give one.
		String split = submit(server, request("icon-best", 10, "split.ldb"), "in.smi", smiles("a", 25)).getBody();
		String whole = submit(server, request("icon-fast", 0, "whole.ldb"), "in.smi", smiles("b", 5)).getBody();
		ConfGenJobStatusDTO splitStatus = awaitEnd(server, split);
		assertTrue(splitStatus.isFinished());
		assertEquals(3, splitStatus.getSchedulerExecutions().size());
		assertEquals(25, splitStatus.getConfGenStatisticsDTO().getInsertedEntries());
		ConfGenJobStatusDTO wholeStatus = awaitEnd(server, whole);
		assertTrue(wholeStatus.isFinished());
		assertEquals(5, wholeStatus.getConfGenStatisticsDTO().getInsertedEntries());
	}

	private static int molecules(Path library) throws Exception {
		int count = 0;
		for (java.io.File file : library.resolve("log").toFile().listFiles()) {
			String records = new String(Files.readAllBytes(file.toPath()));
			// Removing every "$$$$" shortens the text by 4 per record. For example, 23 records
			// make it 92 characters shorter, giving 23. The count is summed over all files in the
			// library's log folder.
			count += (records.length() - records.replace("$$$$", "").length()) / 4;
		}
		return count;
	}

	@Test
	public void splitJobIsMergedIntoANewLibraryWithItsStatistics() throws Exception {
		// The input has 23 distinct lines plus repeats of CC21 and CC22, so 25 lines in all.
		byte[] input = (new String(smiles("mol", 23)) + "CC21 mol21\nCC22 mol22\n").getBytes();
		String id = submit(server, request("icon-best", 10, "merged.ldb"), "input.smi", input).getBody();
		ConfGenJobStatusDTO status = status(server, id);
		// Read right after submission, without waiting. The split into executions and chunk
		// folders already exists then: chunk1, chunk11 and chunk21 hold molecules 1-10, 11-20 and
		// 21-25.
		assertEquals(3, status.getSchedulerExecutions().size());
		Path jobDirectory = server.scratch.resolve("jobs/confgen/job_" + id);
		for (String chunk : new String[] {"chunk1", "chunk11", "chunk21"}) {
			assertTrue(chunk, Files.isDirectory(jobDirectory.resolve(chunk)));
		}

		status = awaitEnd(server, id);
		assertTrue(status.isFinished());
		assertEquals(100, status.getProgressPercent());
		// the two repeats lie in the last chunk, molecules 21-25
		assertEquals(23, status.getConfGenStatisticsDTO().getInsertedEntries());
		assertEquals(2, status.getConfGenStatisticsDTO().getRemovedDuplicates());
		assertEquals(23, molecules(server.scratch.resolve("libraries/confgen/merged.ldb")));
		assertTrue(libraryNames(server).contains("merged.ldb"));

		// merged.ldb already exists, so the second job's output appears as 1_merged.ldb instead of
		// replacing the existing library.
		String second = submit(server, request("icon-best", 0, "merged.ldb"), "other.smi", smiles("other", 4)).getBody();
		assertTrue(awaitEnd(server, second).isFinished());
		assertEquals(4, molecules(server.scratch.resolve("libraries/confgen/1_merged.ldb")));
		assertTrue(libraryNames(server).contains("1_merged.ldb"));

		// A restart is addressed by a sub-job's scheduler id, not by the job id. For a job that
		// finished successfully the server refuses with this exact text.
		Long schedulerId = status.getSchedulerExecutions().get(0).getSchedulerId();
		assertEquals("The conformer generation sub-job with scheduler ID " + schedulerId + "is part of a job that has "
				+ "already been finished successfully. It can not be restarted.",
				server.call(HttpMethod.POST, "/jobs/confGen/" + schedulerId + "/restart", String.class).getBody());

		// A delete removes the job folder and the job record, so a later status query answers that
		// the id does not exist.
		assertEquals(HttpStatus.OK, server.call(HttpMethod.DELETE, "/jobs/confGen/" + id, String.class).getStatusCode());
		assertFalse(Files.exists(jobDirectory));
		assertEquals("The requested Job ID does not exist: " + id,
				server.call(HttpMethod.GET, "/jobs/confGen/" + id + "/status", String.class).getBody());
	}

	@Test
	public void uploadedFormatsAndSettingsTypesRun() throws Exception {
		// Three inputs with three settings types: a gzipped SD file, a MOL2 text with two molecule
		// blocks and a plain SD file. sizes holds the record count of each input, in the same
		// order.
		ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
			out.write(TestServer.sdf("gz", 4).getBytes());
		}
		String mol2 = "@<TRIPOS>MOLECULE\nfirst\n 1 0 0\n@<TRIPOS>MOLECULE\nsecond\n 1 0 0\n";
		String[] types = {"import", "icon-fast", "custom"};
		String[] files = {"in.sdf.gz", "in.mol2", "in.sdf"};
		byte[][] inputs = {gzipped.toByteArray(), mol2.getBytes(), TestServer.sdf("sd", 3).getBytes()};
		int[] sizes = {4, 2, 3};
		String[] ids = new String[3];
		for (int i = 0; i < 3; i++) {
			ConfgenRequestDTO request = request(types[i], 0, "formats" + i + ".ldb");
			// The double quote and the dollar sign test the quoting in the generated submit
			// script; the assertion at the end expects the name inside single quotes.
			request.getConfgenSettingsDTO().setNameProperty("Mol\"s $name");
			ids[i] = submit(server, request, files[i], inputs[i]).getBody();
		}
		for (int i = 0; i < 3; i++) {
			ConfGenJobStatusDTO status = awaitEnd(server, ids[i]);
			assertTrue(files[i], status.isFinished());
			assertEquals(files[i], sizes[i], status.getConfGenStatisticsDTO().getInsertedEntries());
			assertEquals(types[i], status.getConfgenSettingsDTO().getConfgenType());
		}
		// For the custom type the settings are written to advanced.properties and passed with -f,
		// with no --confgen-type option. An unsplit job's script lies in chunk-1, not in chunk1.
		Path custom = server.scratch.resolve("jobs/confgen/job_" + ids[2]);
		assertTrue(Files.exists(custom.resolve("advanced.properties")));
		String submitFile = new String(Files.readAllBytes(custom.resolve("chunk-1/slurm.submit")));
		assertTrue(submitFile.contains("-f " + custom.resolve("advanced.properties")));
		assertFalse(submitFile.contains("--confgen-type"));
		assertTrue(submitFile.contains("-p 'Mol\"s $name'"));
	}

	@Test
	public void remoteInputsComeFromTheInputDirectoriesOnly() throws Exception {
		Path remote = server.scratch.resolve("input/alice/remote.smi");
		Files.write(remote, smiles("remote", 6));
		Files.createDirectories(server.scratch.resolve("input/alice/deeper"));
		Files.write(server.scratch.resolve("input/alice/deeper/hidden.smi"), smiles("deep", 2));
		// Only files lying directly in alice's folder are offered; deeper/hidden.smi is left out
		// here. The unmerged test turns on recursive listing and then sees such a file.
		assertEquals(Arrays.asList(remote.toString()), new ArrayList<>(server.get("/jobs/confGen/alice/input",
				ConfGenRemoteInputFilesDTO.class).getRemoteInputFilePaths()));
		// The listing without a user name returns the same single file, since only alice's folder
		// holds files.
		assertEquals(Arrays.asList(remote.toString()), new ArrayList<>(server.get("/jobs/confGen/input",
				ConfGenRemoteInputFilesDTO.class).getRemoteInputFilePaths()));

		ConfgenRequestDTO request = request("icon-best", 0, "remote.ldb");
		request.setRemoteInputFilePath(remote.toString());
		// A null fileName leaves out the file part, so the remote path is the only input.
		ConfGenJobStatusDTO status = awaitEnd(server, submit(server, request, null, null).getBody());
		assertEquals(6, status.getConfGenStatisticsDTO().getInsertedEntries());

		// A path in an input folder that does not exist is rejected before anything else is
		// checked.
		request.setRemoteInputFilePath(server.scratch.resolve("input/alice/missing.smi").toString());
		assertEquals("Failed - Given remote conformer generation input file does not exist.",
				submit(server, request, null, null).getBody());
		// With recursive listing off, a subfolder does not count as a configured input directory.
		request.setRemoteInputFilePath(server.scratch.resolve("input/alice/deeper/hidden.smi").toString());
		assertEquals("Failed - Given remote conformer generation input file is not located in a configured input directory.",
				submit(server, request, null, null).getBody());
	}

	@Test
	public void unmergedChunksAreMovedIntoAFolderOfTheName() throws Exception {
		// A server of its own, because merging and recursive input listing are both changed. It is
		// stopped in finally, so a failed assertion does not leave it running.
		TestServer own = new TestServer("slurm", "--merge.confgen.databases=false", "--job.confgen.input.recursive=true");
		try {
			Path deeper = own.scratch.resolve("input/alice/deeper/deep.smi");
			Files.createDirectories(deeper.getParent());
			Files.write(deeper, smiles("deep", 2));
			assertEquals(Arrays.asList(deeper.toString()), new ArrayList<>(own.get("/jobs/confGen/alice/input",
					ConfGenRemoteInputFilesDTO.class).getRemoteInputFilePaths()));

			// 15 molecules at chunk size 10 give moved_chunk1.ldb with 10 and moved_chunk2.ldb
			// with 5. Both are placed in a folder named after the output name without ".ldb".
			String id = submit(own, request("icon-best", 10, "moved.ldb"), "in.smi", smiles("m", 15)).getBody();
			assertTrue(awaitEnd(own, id).isFinished());
			assertEquals(10, molecules(own.scratch.resolve("libraries/confgen/moved/moved_chunk1.ldb")));
			assertEquals(5, molecules(own.scratch.resolve("libraries/confgen/moved/moved_chunk2.ldb")));
			assertTrue(libraryNames(own).containsAll(Arrays.asList("moved_chunk1.ldb", "moved_chunk2.ldb")));
		} finally {
			own.stop();
		}
	}

	@Test
	public void runningJobIsCanceledAndItsSubJobRestarted() throws Exception {
		// 200 molecules in a single chunk keep the job running long enough for the wait below to
		// see the status Running.
		String id = submit(server, request("icon-best", 0, "cancel.ldb"), "in.smi", smiles("c", 200)).getBody();
		TestServer.await(() -> "Running".equals(status(server, id).getSchedulerExecutions().get(0).getSchedulerStatus()));
		assertEquals("Job successfully canceled.", server.call(HttpMethod.POST, "/jobs/confGen/" + id + "/cancel", String.class).getBody());
		ConfGenJobStatusDTO status = status(server, id);
		// The canceled state shows up at once, without polling.
		assertEquals(JobState.FINISHED_CANCELED, status.getJobState());

		Long schedulerId = status.getSchedulerExecutions().get(0).getSchedulerId();
		// The body is the new scheduler id. The sub-job then runs to the end, the first execution
		// carries the new id, and all 200 molecules are inserted.
		String restarted = server.call(HttpMethod.POST, "/jobs/confGen/" + schedulerId + "/restart", String.class).getBody();
		status = awaitEnd(server, id);
		assertTrue(status.isFinished());
		assertEquals(Long.valueOf(restarted), status.getSchedulerExecutions().get(0).getSchedulerId());
		assertEquals(200, status.getConfGenStatisticsDTO().getInsertedEntries());
	}

	@Test
	public void submissionDetailsComeFromTheSettings() {
		ConfGenSubmissionDetailsDTO details = server.get("/jobs/confGen/submissionDetails", ConfGenSubmissionDetailsDTO.class);
		// Expected server defaults: one slot per job and no splitting.
		assertEquals(1, details.getSchedulerSlotsPerJob());
		assertEquals(0, details.getMaxChunkSize());
	}

	@Test
	public void checkedErrorsAnswerTheirMessages() {
		// A .txt file is rejected by its extension alone.
		assertEquals("Invalid molecule file type.",
				submit(server, request("icon-best", 0, "e.ldb"), "in.txt", smiles("e", 2)).getBody());
		assertEquals("Failed - No input molecule file uploaded and no remote file path given.",
				submit(server, request("icon-best", 0, "e.ldb"), null, null).getBody());
		// A single newline holds no molecules. The message names a path on the server that ends in
		// molecules.smi, so only its pattern is matched.
		assertTrue(submit(server, request("icon-best", 10, "e.ldb"), "in.smi", "\n".getBytes()).getBody()
				.matches("Failed - Input file .*/molecules.smi does not contain any molecules."));
		// An output name containing a space fails request validation with 400, and the field and
		// its value are named in the answer.
		ResponseEntity<String> badName = submit(server, request("icon-best", 0, "bad name"), "in.smi", smiles("e", 2));
		assertEquals(HttpStatus.BAD_REQUEST, badName.getStatusCode());
		assertEquals("Validation error(s):\nInvalid value submitted for outputDatabaseName: bad name", badName.getBody());
	}
}
