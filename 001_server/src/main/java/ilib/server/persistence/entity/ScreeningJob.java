/*
 * Persists a screening job's settings and its running counters as columns of a Job subtype. The
 * molecule total is not stored but summed on each call from the linked library usage rows.
 * Deleting the job also deletes those usage rows through the cascade.
 */
package ilib.server.persistence.entity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

/**
 * Settings and progress of a virtual screening job over one or more screening libraries.
 */
@Entity
public class ScreeningJob extends Job {

	private int allowOmitFeatures;

	private String booleanExpression;

	private String conformationMatchMode;

	private int currentCompundsScreened;

	private int currentHitCount;

	private boolean disableExclusionVolumes;

	private String execMode;

	private boolean fragmentScreeningMode;

	private boolean includeNonMatchingMolecules;

	private int minRequiredFeatures;

	private int numCores;

	/**
	 * Kept in a collection table of its own, one row per name; the repository's member of queries
	 * match a single name against it.
	 */
	@ElementCollection
	private List<String> pharmacophoreNames;

	private String progressMode;

	private String scoringFunction;

	/**
	 * Mapped by the job half of the embedded key (pk.job), so the usage rows own the link. The
	 * list may be null on a job built in memory, which getTotalNumberCompounds allows for.
	 */
	@OneToMany(mappedBy = "pk.job", cascade = CascadeType.REMOVE)
	private List<ScreeningJobDatabaseUsage> screeningJobDatabaseUsages;

	private int timeout;

	public int getAllowOmitFeatures() {
		return allowOmitFeatures;
	}

	public String getBooleanExpression() {
		return booleanExpression;
	}

	public String getConformationMatchMode() {
		return conformationMatchMode;
	}

	public int getCurrentCompundsScreened() {
		return currentCompundsScreened;
	}

	public int getCurrentHitCount() {
		return currentHitCount;
	}

	public int getMinRequiredFeatures() {
		return minRequiredFeatures;
	}

	public List<String> getPharmacophoreNames() {
		return pharmacophoreNames;
	}

	public String getScoringFunction() {
		return scoringFunction;
	}

	public List<ScreeningJobDatabaseUsage> getScreeningJobDatabaseUsages() {
		return screeningJobDatabaseUsages;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * The molecules of all libraries this job screens.
	 */
	public int getTotalNumberCompounds() {
		// Adds getLibSize over each used library: libraries of 10 and 20 molecules give 30, and a
		// null or empty usage list gives 0. GridExecution.getJobSize uses this total for the
		// unsplit execution, whose firstIndex is -1.
		int total = 0;
		if (screeningJobDatabaseUsages != null) {
			for (ScreeningJobDatabaseUsage screeningJobDatabaseUsage : screeningJobDatabaseUsages) {
				total += screeningJobDatabaseUsage.getPk().getScreeningDatabase().getLibSize();
			}
		}
		return total;
	}

	public boolean isDisableExclusionVolumes() {
		return disableExclusionVolumes;
	}

	public boolean isFragmentScreeningMode() {
		return fragmentScreeningMode;
	}

	public boolean isIncludeNonMatchingMolecules() {
		return includeNonMatchingMolecules;
	}

	public void setAllowOmitFeatures(int allowOmitFeatures) {
		this.allowOmitFeatures = allowOmitFeatures;
	}

	public void setBooleanExpression(String booleanExpression) {
		this.booleanExpression = booleanExpression;
	}

	public void setConformationMatchMode(String conformationMatchMode) {
		this.conformationMatchMode = conformationMatchMode;
	}

	public void setCurrentCompundsScreened(int currentCompundsScreened) {
		this.currentCompundsScreened = currentCompundsScreened;
	}

	public void setCurrentHitCount(int currentHitCount) {
		this.currentHitCount = currentHitCount;
	}

	public void setDisableExclusionVolumes(boolean disableExclusionVolumes) {
		this.disableExclusionVolumes = disableExclusionVolumes;
	}

	public void setExecMode(String execMode) {
		this.execMode = execMode;
	}

	public void setFragmentScreeningMode(boolean fragmentScreeningMode) {
		this.fragmentScreeningMode = fragmentScreeningMode;
	}

	public void setIncludeNonMatchingMolecules(boolean includeNonMatchingMolecules) {
		this.includeNonMatchingMolecules = includeNonMatchingMolecules;
	}

	public void setMinRequiredFeatures(int minRequiredFeatures) {
		this.minRequiredFeatures = minRequiredFeatures;
	}

	public void setNumCores(int numCores) {
		this.numCores = numCores;
	}

	public void setPharmacophoreNames(List<String> pharmacophoreNames) {
		this.pharmacophoreNames = pharmacophoreNames;
	}

	public void setProgressMode(String progressMode) {
		this.progressMode = progressMode;
	}

	public void setScoringFunction(String scoringFunction) {
		this.scoringFunction = scoringFunction;
	}

	public void setScreeningJobDatabaseUsages(List<ScreeningJobDatabaseUsage> screeningJobDatabaseUsages) {
		this.screeningJobDatabaseUsages = screeningJobDatabaseUsages;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public String toString() {
		// Prints only id, name and state, so printing a job does not load the lazily fetched usage
		// rows or pharmacophore names.
		return "ScreeningJob [id=" + getId() + ", name=" + getName() + ", jobStatus=" + getJobStatus() + "]";
	}
}
