package ilib.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.client.RestTemplate;

/**
 * Starts the server the way its main method does, on a free port, with every folder in a new
 * scratch folder and the command-line tools from stubs/tools.
 */
public class TestServer {

	public final Path scratch;
	public final ConfigurableApplicationContext context;
	public final String url;
	public final RestTemplate rest = new RestTemplate();

	public TestServer(String scheduler, String... settings) throws IOException {
		scratch = Files.createTempDirectory("server-test");
		for (String folder : new String[] {"libraries/confgen", "libraries/upload", "jobs/screening", "jobs/confgen",
				"input/alice", "finished"}) {
			Files.createDirectories(scratch.resolve(folder));
		}
		List<String> args = new ArrayList<>(Arrays.asList("--server.port=0", "--scheduler=" + scheduler,
				"--testing.skip=true", "--ligandscout.path=" + new File("../stubs/tools").getAbsolutePath(),
				"--spring.datasource.url=jdbc:h2:file:" + scratch.resolve("db/server"),
				"--logging.directory=" + scratch.resolve("logs"),
				"--ldb.directories=" + scratch.resolve("libraries"),
				"--ldb.directories.upload=" + scratch.resolve("libraries/upload"),
				"--job.screening.directory=" + scratch.resolve("jobs/screening"),
				"--job.confgen.directory=" + scratch.resolve("jobs/confgen"),
				"--job.confgen.databases.directory=" + scratch.resolve("libraries/confgen"),
				"--job.confgen.input.directories=" + scratch.resolve("input/<user>"),
				"--finished_jobs_directory=" + scratch.resolve("finished/<user>")));
		args.addAll(Arrays.asList(settings));
		SpringApplication application = new SpringApplication(LigandScoutRemoteExecutionServerApplication.class);
		application.addListeners(new LoggingDirectoryInitializationListener());
		context = application.run(args.toArray(new String[0]));
		url = "http://localhost:" + context.getEnvironment().getProperty("local.server.port");
	}

	public <T> T get(String path, Class<T> type) {
		return rest.getForObject(url + path, type);
	}

	public void stop() {
		context.close();
	}
}
