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
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.DefaultResponseErrorHandler;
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

	{
		rest.setErrorHandler(new DefaultResponseErrorHandler() {
			@Override
			public boolean hasError(ClientHttpResponse response) {
				return false;
			}
		});
	}

	public TestServer(String scheduler, String... settings) throws IOException {
		scratch = Files.createTempDirectory("server-test");
		List<String> args = settings(scratch, scheduler, settings);
		args.add("--server.port=0");
		SpringApplication application = new SpringApplication(LigandScoutRemoteExecutionServerApplication.class);
		application.addListeners(new LoggingDirectoryInitializationListener());
		context = application.run(args.toArray(new String[0]));
		url = "http://localhost:" + context.getEnvironment().getProperty("local.server.port");
	}

	/**
	 * Settings with every folder, made here, in scratch, and the checks at start skipped; a
	 * setting in overrides replaces the one of the same key.
	 */
	public static List<String> settings(Path scratch, String scheduler, String... overrides) throws IOException {
		for (String folder : new String[] {"libraries/confgen", "libraries/upload", "jobs/screening", "jobs/confgen",
				"input/alice", "finished"}) {
			Files.createDirectories(scratch.resolve(folder));
		}
		List<String> settings = new ArrayList<>(Arrays.asList("--scheduler=" + scheduler,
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
		for (String override : overrides) {
			settings.removeIf(setting -> setting.startsWith(override.substring(0, override.indexOf('=') + 1)));
			settings.add(override);
		}
		return settings;
	}

	public <T> T get(String path, Class<T> type) {
		return rest.getForObject(url + path, type);
	}

	/** Any answer, error answers too. */
	public <T> ResponseEntity<T> call(HttpMethod method, String path, Class<T> type) {
		return rest.exchange(url + path, method, null, type);
	}

	/**
	 * Posts a multipart request as the client does: the request DTO as the JSON part partName,
	 * and, when fileName is not null, the part "file".
	 */
	public ResponseEntity<String> submit(String path, String partName, Object request, String fileName, byte[] content) {
		MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
		HttpHeaders jsonHeaders = new HttpHeaders();
		jsonHeaders.setContentType(MediaType.APPLICATION_JSON);
		parts.add(partName, new HttpEntity<>(request, jsonHeaders));
		if (fileName != null) {
			HttpHeaders fileHeaders = new HttpHeaders();
			fileHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
			parts.add("file", new HttpEntity<>(new ByteArrayResource(content) {
				@Override
				public String getFilename() {
					return fileName;
				}
			}, fileHeaders));
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		return rest.exchange(url + path, HttpMethod.POST, new HttpEntity<>(parts, headers), String.class);
	}

	/** Writes a screening library (an .ldb folder) of count SD records named prefix1, prefix2, ... */
	public static Path library(Path folder, String name, String prefix, int count) throws IOException {
		Path library = folder.resolve(name);
		Files.createDirectories(library.resolve("log"));
		Files.write(library.resolve("log/1.dat"), sdf(prefix, count).getBytes());
		return library;
	}

	public static String sdf(String prefix, int count) {
		StringBuilder records = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			records.append(prefix).append(i).append("\n  test\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n$$$$\n");
		}
		return records.toString();
	}

	/** Polls until the condition holds, for at most two minutes. */
	public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 240 && !condition.getAsBoolean(); i++) {
			Thread.sleep(500);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not reached in time");
		}
	}

	public void stop() {
		context.close();
	}
}
