/*
 * Extends the generic job status with screening progress: compounds screened against the total,
 * the current hit count, an eta value, the pharmacophore and database names, the settings used and
 * a list of scheduler executions. The execution list is created lazily, so the add method and the
 * getter work before any list has been set. The other fields are plain values filled through
 * setters.
 */
package ilib.server.api.dto.screening;

import ilib.server.api.dto.JobStatusDTO;

import java.util.ArrayList;
import java.util.List;

public class ScreeningJobStatusDTO extends JobStatusDTO {

	private int compoundsScreened;
	
	private int currentHitCount;
	
	private int eta;
	
	private List<String> pharmacophoreNames;
	
	private List<String> screeningDatabases;
	
	private ScreeningSettingsDTO screeningSettings;
	
	private List<SchedulerExecutionDTO> schedulerExecutions;
	
	private int totalAmountCompounds;

	/**
	 * Creates the list on first use, so callers can add executions one at a time without setting a
	 * list first; each call appends, and duplicates are kept.
	 */
	public void addSchedulerExecution(SchedulerExecutionDTO schedulerExecutionDTO) {
		if (schedulerExecutions == null) {
			schedulerExecutions = new ArrayList<SchedulerExecutionDTO>();
		}

		schedulerExecutions.add(schedulerExecutionDTO);
	}
	
	public int getCompoundsScreened() {
		return compoundsScreened;
	}

	public int getCurrentHitCount() {
		return currentHitCount;
	}

	public int getEta() {
		return eta;
	}

	public List<String> getPharmacophoreNames() {
		return pharmacophoreNames;
	}

	public List<String> getScreeningDatabases() {
		return screeningDatabases;
	}

	public ScreeningSettingsDTO getScreeningSettings() {
		return screeningSettings;
	}

	/**
	 * Never returns null: a missing list is replaced by a new empty one that is stored in the
	 * field, so items a caller adds to the returned list stay in this object.
	 */
	public List<SchedulerExecutionDTO> getSchedulerExecutions() {
		if (schedulerExecutions == null) {
			schedulerExecutions = new ArrayList<SchedulerExecutionDTO>();	
		}
		
		return schedulerExecutions;
	}

	public int getTotalAmountCompounds() {
		return totalAmountCompounds;
	}

	public void setCompoundsScreened(int compoundsScreened) {
		this.compoundsScreened = compoundsScreened;
	}

	public void setCurrentHitCount(int hitCount) {
		this.currentHitCount = hitCount;
	}

	public void setEta(int eta) {
		this.eta = eta;
	}

	public void setPharmacophoreNames(List<String> pharmacophoreNames) {
		this.pharmacophoreNames = pharmacophoreNames;
	}

	public void setScreeningDatabases(List<String> screeningDatabases) {
		this.screeningDatabases = screeningDatabases;
	}

	public void setScreeningSettings(ScreeningSettingsDTO screeningSettingsDTO) {
		this.screeningSettings = screeningSettingsDTO;
	}

	/**
	 * Replaces the whole execution list, null included; after a null, the next add or get starts
	 * an empty list again.
	 */
	public void setSchedulerIds(List<SchedulerExecutionDTO> schedulerExecutionDTOs) {
		this.schedulerExecutions = schedulerExecutionDTOs;
	}

	public void setTotalAmountCompounds(int totalAmountCompounds) {
		this.totalAmountCompounds = totalAmountCompounds;
	}

	@Override
	public String toString() {
		// Reads schedulerExecutions straight from the field rather than through the getter, so a
		// list that was never created prints as null instead of an empty list.
		return new StringBuilder("ScreeningJobStatusDTO [").append("compoundsScreened=").append(compoundsScreened)
			.append(", currentHitCount=").append(currentHitCount).append(", eta=").append(eta)
			.append(", pharmacophoreNames=").append(pharmacophoreNames).append(", screeningDatabases=")
			.append(screeningDatabases).append(", screeningSettings=").append(screeningSettings)
			.append(", schedulerExecutions=").append(schedulerExecutions).append(", totalAmountCompounds=")
			.append(totalAmountCompounds).append(", ").append("getCreated()=").append(getCreated())
			.append(", getFinishedTimestamp()=").append(getFinishedTimestamp()).append(", getInternadId()=")
			.append(getInternadId()).append(", getName()=").append(getName()).append(", isFinished()=")
			.append(isFinished()).append("]").toString();
	}

}
