package ilib.server;

import java.io.File;

import org.springframework.boot.context.config.ConfigFileApplicationListener;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;

/**
 * Creates the logging.directory folder and hands its path to the log4j2 configuration (as the
 * system property logging.directory) before Spring Boot starts the logging system, and after the
 * settings files are read.
 */
public class LoggingDirectoryInitializationListener
		implements ApplicationListener<ApplicationEnvironmentPreparedEvent>, Ordered {

	@Override
	public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
		String loggingDirectory = event.getEnvironment().getProperty("logging.directory");
		if (loggingDirectory != null) {
			File directory = new File(loggingDirectory);
			directory.mkdirs();
			System.setProperty("logging.directory", directory.getAbsolutePath());
		}
	}

	@Override
	public int getOrder() {
		return ConfigFileApplicationListener.DEFAULT_ORDER + 1;
	}
}
