/*
 * Chooses which cluster executor Spring uses, based on the scheduler setting. The setting is
 * trimmed and lowercased, so " Slurm " selects the Slurm executor. Torque and pbs share one
 * executor, as do sge-cmd and uge, while plain sge gets the DRMAA-based one. An unrecognized name
 * logs the accepted values and ends the process with status 1. The bean takes this method's name,
 * getClusterExecutor, which is the name LdbMonitor lists in its DependsOn.
 */
package ilib.server.grid;

import ilib.server.SettingsManager;
import ilib.server.grid.pbs.PbsExecutor;
import ilib.server.grid.sge.SgeCmdExecutor;
import ilib.server.grid.sge.SgeDrmaaExecutor;
import ilib.server.grid.slurm.SlurmExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExecutorFactory {

	private static final String SCHEDULER_NAME_SGE = "sge";
	private static final String SCHEDULER_NAME_SGE_CMD = "sge-cmd";
	private static final String SCHEDULER_NAME_UGE = "uge";
	private static final String SCHEDULER_NAME_TORQUE = "torque";
	private static final String SCHEDULER_NAME_PBS = "pbs";
	private static final String SCHEDULER_NAME_SLURM = "slurm";
	private static final Logger log = LogManager.getLogger(ExecutorFactory.class);

	@Autowired
	SettingsManager settingsManager;

	/**
	 * @return a Spring bean specific to the configured scheduler
	 */
	@Bean
	public AbstractClusterExecutor getClusterExecutor() {

		String schedulerName = settingsManager.getScheduler().trim().toLowerCase();

		switch (schedulerName) {
			case SCHEDULER_NAME_TORQUE:
			case SCHEDULER_NAME_PBS:
				return new PbsExecutor();
			case SCHEDULER_NAME_SLURM:
				return new SlurmExecutor();
			case SCHEDULER_NAME_SGE_CMD:
			case SCHEDULER_NAME_UGE:
				return new SgeCmdExecutor();
			case SCHEDULER_NAME_SGE:
				return new SgeDrmaaExecutor();
			default:
				log.error("Invalid scheduler (" + schedulerName + "). 'scheduler' has to be either 'slurm', 'sge-cmd', 'sge', 'uge', 'pbs', or 'torque'!");
				System.exit(1);

		}

		// Needed only for compilation: the compiler cannot tell that System.exit never returns.
		return null;
	}
}
