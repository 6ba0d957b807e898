package ilib.server.grid;

import ilib.server.SettingsManager;
import ilib.server.SettingsTester;
import ilib.server.api.dto.confgen.ConfGenSubmissionDetailsDTO;
import ilib.server.api.dto.screening.ScreeningSubmissionDetailsDTO;
import ilib.server.persistence.entity.ConfGenGridExecution;
import ilib.server.persistence.entity.ConfgenJob;
import ilib.server.persistence.entity.GridExecution;
import ilib.server.persistence.entity.Job;
import ilib.server.persistence.entity.ScreeningGridExecution;
import ilib.server.persistence.entity.ScreeningJob;
import ilib.server.persistence.entity.ScreeningJobDatabaseUsage;
import ilib.server.utils.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class contains the functionality that is common for all queuing systems.
 */
public abstract class AbstractClusterExecutor {

	protected static final String CMDLINE_EXECUTION_MODE = "multi";
	protected static final String ISCREEN_PROGRESS_MODE = "--simple-progress";
	private static final Logger log = LogManager.getLogger(AbstractClusterExecutor.class);
	@Autowired
	protected SettingsManager settingsManager;

	@Autowired
	protected PathUtils pathUtils;

	@PostConstruct
	private void postConstruct(){
		if(!settingsManager.isSkipTesting() && settingsManager.isTestScheduler()) {
			SettingsTester settingsTester = new SettingsTester(settingsManager);
			settingsTester.runSchedulerTests(this);
		}
	}

	protected void addArguments(StringBuffer submitFileBuffer, List<String> arguments) {
		for (String argument : arguments) {

			submitFileBuffer.append(argument + " \\\n");
		}
	}

	/**
	 * Returns cluster usage
	 * @throws ClusterExecutorException if the cluster usage could not be retrieved
	 */
	public abstract String getClusterUsage() throws ClusterExecutorException;

	protected List<String> getConfGenArguments(ConfgenJob confGenJob, ConfGenGridExecution confGenGridExecution,
			ConfGenSubmissionDetailsDTO confGenSubmissionDetailsDTO) throws ClusterExecutorException {
		List<String> arguments = new ArrayList<>();

		// Configure Idbgen
		arguments.add("--input " + confGenJob.getInputPath());

		File hitlistFile = new File(pathUtils.getConfgenOutputFile(confGenJob,
				confGenGridExecution.getFileIdentifier()));
		//the output folder has to exist
		hitlistFile.getParentFile().mkdir();
		arguments.add("--output " + hitlistFile.getAbsolutePath());

		if(confGenGridExecution.getFirstIndex() > -1) {
			arguments.add("--first-index " + confGenGridExecution.getFirstIndex());
			arguments.add("--last-index " + confGenGridExecution.getLastIndex());
		}
		if(confGenJob.isAllowDuplicates()){
			arguments.add("--allow-duplicates");
		}
		arguments.add("--num-confs " + confGenJob.getMaxConfs());
		arguments.add("--num-cores " + confGenSubmissionDetailsDTO.getSchedulerSlotsPerJob());
		if(!confGenJob.getConfgenType().equals(ConfgenJob.ConfgenType.IMPORT)) {
			arguments.add("--num-processes " + confGenSubmissionDetailsDTO.getSchedulerSlotsPerJob()); //number of processes is equal to number of cores
		}
		String nameProperty = confGenJob.getNameProperty();
		if (nameProperty != null && !nameProperty.isEmpty()) {
			// single quotes pass the value to the tool as it is; a single quote in it is closed, escaped and reopened
			arguments.add(String.format("-p '%s'", nameProperty.replace("'", "'\\''")));
		}
		if(settingsManager.getIdbgenMemory() > 0){
			arguments.add("-M " + settingsManager.getIdbgenMemory());
		}
		if(settingsManager.getIdbgenMemorySlaves() > 0){
			arguments.add("-B " + settingsManager.getIdbgenMemorySlaves());
		}

		ConfgenJob.ConfgenType confGenType = confGenJob.getConfgenType();
		switch(confGenType){
			case CUSTOM:
				writeAdvancedIdbgenPropertiesFile(confGenJob);
				arguments.add("-f " + pathUtils.getAdvancedPropertiesFilePathForConfGenJob(confGenJob));
				break;
			case ICON_FAST:
			case ICON_BEST:
			case IMPORT:
				arguments.add("--confgen-type " + confGenJob.getConfgenType());
				break;
		}

		arguments.add(ISCREEN_PROGRESS_MODE);
		return arguments;
	}

	/**
	 * Returns the program status of the job with the given jobId
	 * @param jobId for which to return the status
	 */
	public abstract String getJobProgramStatus(String jobId) throws ClusterExecutorException;

	protected List<String> getScreeningArguments(ScreeningJob screeningJob,
			ScreeningGridExecution screeningGridExecution, ScreeningSubmissionDetailsDTO screeningSubmissionDetailsDTO) {
		List<String> arguments = new ArrayList<>();

		// Combine all databases of the job or use a single database subset
		if (screeningGridExecution.getDatabasePath().equals("all")) {
			String combinedDatabasesString = "";
			for (ScreeningJobDatabaseUsage screeningJobDatabaseUsage : screeningJob.getScreeningJobDatabaseUsages()) {
				combinedDatabasesString = combinedDatabasesString + screeningJobDatabaseUsage.getPk().getScreeningDatabase().getAbsolutePath();
				combinedDatabasesString = combinedDatabasesString + ":" + screeningJobDatabaseUsage.getFlag();
				combinedDatabasesString = combinedDatabasesString + ",";
			}
			// Remove last ,
			if (combinedDatabasesString.endsWith(",")) {
				combinedDatabasesString = combinedDatabasesString.substring(0, combinedDatabasesString.length() - 1);
			}
			arguments.add("--database " + combinedDatabasesString);
		} else {
			arguments.add("--first-index " + screeningGridExecution.getFirstIndex());
			arguments.add("--last-index " + screeningGridExecution.getLastIndex());
			arguments.add("--database " + screeningGridExecution.getDatabasePath());
		}

		arguments.add("--query " + pathUtils.getPharmacophoreFilePathForScreeningJob(screeningJob));

		// This is the modified hit list
		File hitlistFile = new File(pathUtils.getHitlistFilePathForId(screeningJob, screeningGridExecution.getFileIdentifier()));

		//the output folder has to exist
		hitlistFile.getParentFile().mkdir();

		arguments.add("--output " + hitlistFile.getAbsolutePath());

		arguments.add("--conformation-match-mode " + screeningJob.getConformationMatchMode());

		if (screeningJob.isDisableExclusionVolumes()) {
			arguments.add("--disable-exclusion-volumes");
		}

		if(screeningJob.isFragmentScreeningMode()){
			arguments.add("--fragment-screening-mode");
			arguments.add("--min-required " + screeningJob.getMinRequiredFeatures());
		} else {
			arguments.add("--allow-omit " + screeningJob.getAllowOmitFeatures());
		}

		arguments.add("--scoring-function " + screeningJob.getScoringFunction());

		if (screeningJob.getBooleanExpression() != null) {
			arguments.add("--boolean-expression " + screeningJob.getBooleanExpression().replaceAll(" ", ""));
		}

		if (screeningJob.isIncludeNonMatchingMolecules()) {
			arguments.add("-I");
		}

		if (screeningJob.getTimeout() > 0) {
			arguments.add("--timeout-cl " + screeningJob.getTimeout());
		}

		arguments.add("--num-cores " + screeningSubmissionDetailsDTO.getIscreenCores());

		arguments.add("--exec-mode " + CMDLINE_EXECUTION_MODE);

		arguments.add(ISCREEN_PROGRESS_MODE);

		if(screeningSubmissionDetailsDTO.getIscreenMemory() > 0){
			arguments.add("-M" + screeningSubmissionDetailsDTO.getIscreenMemory());
		}

		return arguments;
	}

	/**
	 * Restarts jobs for the particular JobId
	 * @param job job to restart
	 * @param gridExecution gridExecution for which to restart
	 * @return the job 'program status'
	 **/
	public abstract String restartGridExecution(Job job, GridExecution gridExecution) throws ClusterExecutorException;

	/**
	 * Submits a conformation generation job to the scheduler.
	 *
	 * @param confGenJob the job to submit
	 * @param confGenGridExecution the grid execution to submit
	 * @param confGenSubmissionDetailsDTO user input data necessary to submit a job to the cluster
	 * @return {@code jobId} of the submitted job
	 * @throws ClusterExecutorException if the job could not be submitted
	 */
	public abstract String submitConfGenJob(ConfgenJob confGenJob, ConfGenGridExecution confGenGridExecution,
			ConfGenSubmissionDetailsDTO confGenSubmissionDetailsDTO) throws ClusterExecutorException;

	/**
	 * Submits a screening job to the scheduler.
	 *
	 * @param screeningJob the job to submit
	 * @param screeningGridExecution the grid execution to submit
	 * @param screeningSubmissionDetailsDTO user input data necessary to submit a job to the cluster
	 * @return {@code jobId} of the submitted job
	 * @throws ClusterExecutorException if the job could not be submitted
	 */
	public abstract String submitScreeningJob(ScreeningJob screeningJob,
			ScreeningGridExecution screeningGridExecution, ScreeningSubmissionDetailsDTO screeningSubmissionDetailsDTO)
			throws ClusterExecutorException;

	/**
	 * Terminates job with the given jobId
	 * @param jobId jobId to terminate
	 * @throws ClusterExecutorException if the job could not be terminated
	 */
	public abstract void terminateJob(String jobId) throws ClusterExecutorException;

	protected void writeAdvancedIdbgenPropertiesFile(ConfgenJob confGenJob) throws ClusterExecutorException {
		Properties properties = new Properties();
		properties.setProperty("timeout", Integer.toString(confGenJob.getTimeout()));
		properties.setProperty("rms.threshold", Double.toString(confGenJob.getRmsThreshold()));
		properties.setProperty("energy.window", Double.toString(confGenJob.getEnergyWindow()));
		properties.setProperty("max.pools.size", Integer.toString(confGenJob.getMaxPoolSize()));
		properties.setProperty("max.fragment.build.time", Integer.toString(confGenJob.getMaxFragmentBuildTime()));
		properties.setProperty("torsian.driving", Boolean.toString(confGenJob.isTorsionDrive()));
		properties.setProperty("include.input", Boolean.toString(confGenJob.isIncludeInput()));
		properties.setProperty("gen.coords.from.ct", Boolean.toString(confGenJob.isGenerateCoords()));
		properties.setProperty("enumerate.rings", Boolean.toString(confGenJob.isEnumRing()));
		properties.setProperty("enumerate.nitrogens", Boolean.toString(confGenJob.isEnumNitrogen()));
		properties.setProperty("skip.molecules.with.existing.conformations", Boolean.toString(confGenJob.isSkipIf3DCoordsExist()));
		
		OutputStream output = null;
		try {
			output = new FileOutputStream(pathUtils.getAdvancedPropertiesFilePathForConfGenJob(confGenJob));
			properties.store(output, null);

		} catch (IOException io) {
			throw new ClusterExecutorException("Failed to write advanced idbgen properties file: " + io.getMessage(), io);
		} finally {
			try {
				if(output != null) {
					output.close();
				}
			} catch (IOException e) {
				log.error("Failed to close output stream: ", e);
			}
		}
	}
}
