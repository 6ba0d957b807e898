/*
 * Holds the options for a screening run: a conformation match mode, a scoring function, feature
 * counts, a timeout, a boolean expression, flags for exclusion volumes and fragment mode, and a
 * database list. The eight-argument constructor maps each accepted spelling of the match mode and
 * scoring function onto one canonical value. The setters store whatever they are given.
 */
package ilib.server.api.dto.screening;

import java.util.List;

public class ScreeningSettingsDTO {

    private int allowOmitFeatures;
	private String booleanExpression;
	private String conformationMatchMode;
	private boolean disableExclusionVolumes;
	private boolean enableFragmentScreeningMode;
	private int minRequiredFeatures;
	private String scoringFunction;
	/**
	 * Neither constructor sets this list, so it stays null until the setter is called.
	 */
	private List<ScreeningDatabasePropertiesDTO> screeningDatabasePropertiesDTOs;
	private int timeOut;

	public ScreeningSettingsDTO() {
		
	}

	public ScreeningSettingsDTO(String conformationMatchModeShortName, boolean disableExclusionVolumes,
			boolean enableFragmentScreeningMode, int allowOmitFeatures, int minRequiredFeatures,
			String scoringFunctionShortName, int timeOut, String booleanExpression) {
		
		// A null short name skips the mapping and leaves the mode null, whereas an unknown name
		// falls through to FIRST.
		if (conformationMatchModeShortName != null) {
			// Matching is exact and case-sensitive: "stop_best" gives BEST and "get_all" gives
			// ALL, while "best" or "xyz" hit the default and give FIRST.
			switch (conformationMatchModeShortName) {
				case "BEST":
				case "stop_best":
					this.conformationMatchMode = "BEST";
					break;

				case "ALL":
				case "get_all":
					this.conformationMatchMode = "ALL";
					break;

				case "FIRST":
				case "stop_first":
				default:
					this.conformationMatchMode = "FIRST";
					break;
			}
		}
		
		this.disableExclusionVolumes = disableExclusionVolumes;
		this.enableFragmentScreeningMode = enableFragmentScreeningMode;
		this.allowOmitFeatures = allowOmitFeatures;
		this.minRequiredFeatures = minRequiredFeatures;
		
		if (scoringFunctionShortName != null) {
			switch (scoringFunctionShortName) {
				// Follows the same scheme as the match mode: "rel_pharma_fit" becomes relative,
				// and any other non-null name, such as "pharma_fit" or "Relative", becomes
				// absolute.
				case "rel_pharma_fit":
				case "relative":
					this.scoringFunction = "relative";
					break;

				case "pharma_fit":
				case "absolute":
				default:
					this.scoringFunction = "absolute";
					break;
			}
		}
		
		this.timeOut = timeOut;
		this.booleanExpression = booleanExpression;
	}
	

	public int getAllowOmitFeatures() {
		return allowOmitFeatures;
	}

	public String getBooleanExpression() {
		return booleanExpression;
	}

	public String getConformationMatchMode() {
		return conformationMatchMode;
	}

	public int getMinRequiredFeatures() {
		return minRequiredFeatures;
	}

	public String getScoringFunction() {
		return scoringFunction;
	}

	public List<ScreeningDatabasePropertiesDTO> getScreeningDatabasePropertiesDTOs() {
		return screeningDatabasePropertiesDTOs;
	}

	public int getTimeOut() {
		return timeOut;
	}

    public boolean isDisableExclusionVolumes() {
		return disableExclusionVolumes;
	}

	public boolean isEnableFragmentScreeningMode() {
		return enableFragmentScreeningMode;
	}

	public void setAllowOmitFeatures(int allowOmitFeatures) {
		this.allowOmitFeatures = allowOmitFeatures;
	}

	public void setBooleanExpression(String booleanExpression) {
		this.booleanExpression = booleanExpression;
	}

	/**
	 * Stores the value as given, without the mapping the constructor applies, so a value such as
	 * "stop_best" set here is kept verbatim.
	 */
	public void setConformationMatchMode(String conformationMatchMode) {
		this.conformationMatchMode = conformationMatchMode;
	}

	public void setDisableExclusionVolumes(boolean disableExclusionVolumes) {
		this.disableExclusionVolumes = disableExclusionVolumes;
	}

	public void setEnableFragmentScreeningMode(boolean enableFragmentScreeningMode) {
		this.enableFragmentScreeningMode = enableFragmentScreeningMode;
	}

	public void setMinRequiredFeatures(int minRequiredFeatures) {
		this.minRequiredFeatures = minRequiredFeatures;
	}

	/**
	 * Likewise stored without mapping.
	 */
	public void setScoringFunction(String scoringFunction) {
		this.scoringFunction = scoringFunction;
	}

	public void setScreeningDatabasePropertiesDTOs(List<ScreeningDatabasePropertiesDTO> screeningDatabasePropertiesDTOs) {
		this.screeningDatabasePropertiesDTOs = screeningDatabasePropertiesDTOs;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

}
