/*
 * Holds one scheduler execution's id, status text, integer progress and optional error message. It
 * is built either empty and filled through setters or all at once through the four-argument
 * constructor.
 */
package ilib.server.api.dto.screening;

public class SchedulerExecutionDTO {

	private int progress;
	private Long schedulerId;
	private String schedulerStatus;
	private String errorMessage;
	
	public SchedulerExecutionDTO() {
		
	}

	/**
	 * Arguments come in the order id, status, progress, error message, which is not the order in
	 * which the fields are declared.
	 */
	public SchedulerExecutionDTO(Long schedulerId, String schedulerStatus, int progress, String errorMessage) {
		this.schedulerId = schedulerId;
		this.schedulerStatus = schedulerStatus;
		this.progress = progress;
		this.errorMessage = errorMessage;
	}

	public int getProgress() {
		return progress;
	}

	public Long getSchedulerId() {
		return schedulerId;
	}

	public String getSchedulerStatus() {
		return schedulerStatus;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setSchedulerId(Long schedulerId) {
		this.schedulerId = schedulerId;
	}

	public void setSchedulerStatus(String schedulerStatus) {
		this.schedulerStatus = schedulerStatus;
	}

	@Override
	public String toString() {
		// Only the id and status appear in the text form; progress and errorMessage are left out.
		return new StringBuilder("SchedulerExecutionDTO [").append("schedulerId=").append(schedulerId)
			.append(", schedulerStatus=").append(schedulerStatus).append("]").toString();
	}

}
