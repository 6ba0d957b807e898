/*
 * Bundles the databases chosen for a screening job, a boolean expression string and the job's
 * ScreeningJobStatusDTO, so one object carries both what was requested and the current status.
 */
package ilib.server.api.dto.screening;

import java.util.List;

public class ScreeningJobSessionDTO {

	private List<ScreeningDatabasePropertiesDTO> screeningDatabasePropertiesDTOs;

	private String booleanExpression;

	private ScreeningJobStatusDTO jobStatus;

	public List<ScreeningDatabasePropertiesDTO> getScreeningDatabasePropertiesDTOs() {
		return screeningDatabasePropertiesDTOs;
	}

	public void setScreeningDatabasePropertiesDTOs(List<ScreeningDatabasePropertiesDTO> screeningDatabasePropertiesDTOs) {
		this.screeningDatabasePropertiesDTOs = screeningDatabasePropertiesDTOs;
	}
	public String getBooleanExpression() {
		return booleanExpression;
	}
	public void setBooleanExpression(String booleanExpression) {
		this.booleanExpression = booleanExpression;
	}
	public ScreeningJobStatusDTO getJobStatus() {
		return jobStatus;
	}

	@Override
	public String toString() {
		// Nested objects print through their own toString, so the job status shows its counters
		// and base-class fields; a null field prints as null.
		return new StringBuilder("ScreeningJobSessionDTO [").append("screeningDatabasePropertiesDTOs=")
			.append(screeningDatabasePropertiesDTOs).append(", booleanExpression=")
			.append(booleanExpression).append(", jobStatus=").append(jobStatus).append("]").toString();
	}

	public void setJobStatus(ScreeningJobStatusDTO jobStatus) {
		this.jobStatus = jobStatus;
	}

}
