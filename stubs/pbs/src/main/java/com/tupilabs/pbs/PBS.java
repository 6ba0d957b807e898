package com.tupilabs.pbs;

import com.tupilabs.pbs.model.Job;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * STAND-IN for both the PBS/Torque Java client library and a PBS/Torque server, which no
 * registry serves (see README, stubs/). It runs each submitted script at once on this machine,
 * in the background with bash, with the script's "#PBS -o" and "#PBS -e" paths as its standard
 * output and error. Job state lives in the folder named by the system property pbs.stub.dir
 * (default: the temp folder's pbs-stub), so ids stay unique across restarts of the caller.
 */
public class PBS {

	private static final String SERVER_NAME = "localhost";

	private static Path stateDirectory() throws IOException {
		Path directory = Paths.get(System.getProperty("pbs.stub.dir",
				System.getProperty("java.io.tmpdir") + File.separator + "pbs-stub"));
		Files.createDirectories(directory);
		return directory;
	}

	private static String numberOf(String jobId) {
		return jobId.split("\\.")[0];
	}

	/**
	 * Starts the script in the background and returns its id as "number.server".
	 */
	public static synchronized String qsub(String submitFilePath) {
		try {
			Path state = stateDirectory();
			Path counter = state.resolve("last-id");
			long number = Files.exists(counter) ? Long.parseLong(new String(Files.readAllBytes(counter),
					StandardCharsets.UTF_8).trim()) + 1 : 1;
			Files.write(counter, Long.toString(number).getBytes(StandardCharsets.UTF_8));

			String out = submitFilePath + ".o" + number;
			String err = submitFilePath + ".e" + number;
			try (Stream<String> lines = Files.lines(Paths.get(submitFilePath))) {
				for (String line : (Iterable<String>) lines::iterator) {
					if (line.startsWith("#PBS -o ")) {
						out = line.substring(8).trim();
					} else if (line.startsWith("#PBS -e ")) {
						err = line.substring(8).trim();
					}
				}
			}
			String base = state.resolve(Long.toString(number)).toString();
			Files.createFile(Paths.get(base + ".job"));
			new ProcessBuilder("setsid", "bash", "-c",
					"echo $$ > \"$1.pid\"; bash \"$2\" > \"$3\" 2> \"$4\"; echo $? > \"$1.exit\"",
					"pbs-job", base, submitFilePath, out, err).start();
			return number + "." + SERVER_NAME;
		} catch (IOException e) {
			throw new IllegalStateException("qsub failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the job with this id, "R" while it runs and "C" once it has ended, or no job for an
	 * unknown id.
	 */
	public static List<Job> qstat(String jobId) {
		List<Job> jobs = new ArrayList<>();
		try {
			String base = stateDirectory().resolve(numberOf(jobId)).toString();
			if (Files.exists(Paths.get(base + ".exit"))) {
				jobs.add(new Job("C"));
			} else if (Files.exists(Paths.get(base + ".job"))) {
				jobs.add(new Job("R"));
			}
		} catch (IOException e) {
			throw new IllegalStateException("qstat failed: " + e.getMessage(), e);
		}
		return jobs;
	}

	/**
	 * Ends the job's whole process group and marks it as ended.
	 */
	public static void qdel(String jobId) {
		try {
			String base = stateDirectory().resolve(numberOf(jobId)).toString();
			Path pid = Paths.get(base + ".pid");
			if (Files.exists(pid)) {
				String processGroup = new String(Files.readAllBytes(pid), StandardCharsets.UTF_8).trim();
				new ProcessBuilder("kill", "-TERM", "--", "-" + processGroup).start().waitFor();
			}
			if (Files.exists(Paths.get(base + ".job"))) {
				Files.write(Paths.get(base + ".exit"), "143".getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("qdel failed: " + e.getMessage(), e);
		}
	}
}
