/*
 * Carries a screening job request. The JobRequestDTO base holds the job name and username, and
 * this class adds the screening settings, the databases to screen, the pharmacophore names, a
 * boolean expression, a flag for including non-matching molecules and the scheduler submission
 * details. It is filled either through setters after the no-argument constructor or all at once
 * through the eight-argument constructor.
 */
package ilib.server.api.dto.screening;

import ilib.server.api.dto.JobRequestDTO;

import java.util.List;

public class ScreeningRequestDTO extends JobRequestDTO {

	private String booleanExpression;

	/**
	 * Stays false when the no-argument constructor is used and the setter is never called.
	 */
	private boolean includeNonMatchingMolecules;

	private List<String> pharmacophoreNames;

	private List<ScreeningDatabasePropertiesDTO> screeningDatabasePropertiesDTOs;

	private ScreeningSettingsDTO screeningSettingsDTO;

	private ScreeningSubmissionDetailsDTO screeningSubmissionDetailsDTO;

	public ScreeningRequestDTO() {
		
	}

	/**
	 * Parameters mix request-level and base-class values: jobName and username, the fifth and
	 * sixth arguments, are passed up to JobRequestDTO, while the rest are stored here unchanged.
	 */
	public ScreeningRequestDTO(ScreeningSettingsDTO screeningSettingsDTO,
			List<ScreeningDatabasePropertiesDTO> screeningDatabasePropertiesDTOs, String booleanExpression,
			String jobName, String username, List<String> pharmacophoreNameList, boolean includeNonMatchingMolecules, 
			ScreeningSubmissionDetailsDTO screeningSubmissionDetailsDTO) {
		super(jobName, username);
		this.screeningSettingsDTO = screeningSettingsDTO;
		this.screeningDatabasePropertiesDTOs = screeningDatabasePropertiesDTOs;
		// This expression is stored apart from the one ScreeningSettingsDTO holds, and nothing in
		// this class keeps the two in step.
		this.booleanExpression = booleanExpression;
		this.pharmacophoreNames = pharmacophoreNameList;
		this.screeningSubmissionDetailsDTO = screeningSubmissionDetailsDTO;
		this.includeNonMatchingMolecules = includeNonMatchingMolecules;
	}

	public String getBooleanExpression() {
		return booleanExpression;
	}

	public List<String> getPharmacophoreNames() {
		return pharmacophoreNames;
	}

	public List<ScreeningDatabasePropertiesDTO> getScreeningDatabasePropertiesDTOs() {
		return screeningDatabasePropertiesDTOs;
	}

	public ScreeningSettingsDTO getScreeningSettingsDTO() {
		return screeningSettingsDTO;
	}

	public ScreeningSubmissionDetailsDTO getScreeningSubmissionDetailsDTO() {
		return screeningSubmissionDetailsDTO;
	}

	public void setBooleanExpression(String booleanExpression) {
		this.booleanExpression = booleanExpression;
	}

	public void setPharmacophoreNames(List<String> pharmacophoreNames) {
		this.pharmacophoreNames = pharmacophoreNames;
	}

	public void setScreeningDatabasePropertiesDTOs(List<ScreeningDatabasePropertiesDTO> screeningDatabasePropertiesDTOs) {
		this.screeningDatabasePropertiesDTOs = screeningDatabasePropertiesDTOs;
	}

	public void setScreeningSettingsDTO(ScreeningSettingsDTO screeningSettingsDTO) {
		this.screeningSettingsDTO = screeningSettingsDTO;
	}

	public void setScreeningSubmissionDetailsDTO(ScreeningSubmissionDetailsDTO screeningSubmissionDetailsDTO) {
		this.screeningSubmissionDetailsDTO = screeningSubmissionDetailsDTO;
	}

	public boolean isIncludeNonMatchingMolecules() {
		return includeNonMatchingMolecules;
	}

	public void setIncludeNonMatchingMolecules(boolean includeNonMatchingMolecules) {
		this.includeNonMatchingMolecules = includeNonMatchingMolecules;
	}

	@Override
	public String toString() {
		// Includes the base-class job name and username through their getters.
		// ScreeningSettingsDTO defines no toString, so the settings print as the class name and
		// hash code.
		return new StringBuilder("ScreeningRequestDTO [").append("booleanExpression=").append(booleanExpression)
			.append(", pharmacophoreNames=").append(pharmacophoreNames).append(", includeNonMatchingMolecules= ")
			.append(includeNonMatchingMolecules).append(", screeningDatabasePropertiesDTOs=")
			.append(screeningDatabasePropertiesDTOs).append(", screeningSettingsDTO=").append(screeningSettingsDTO)
			.append(", screeningSubmissionDetailsDTO=").append(screeningSubmissionDetailsDTO)
			.append(", getJobName()=").append(getJobName()).append(", getUsername()=").append(getUsername())
			.append("]").toString();
	}

}
