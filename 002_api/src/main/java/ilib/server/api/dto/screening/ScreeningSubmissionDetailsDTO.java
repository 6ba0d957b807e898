/*
 * Extends the generic job submission details with two integers for the iscreen process, one for
 * cores and one for memory.
 */
package ilib.server.api.dto.screening;

import ilib.server.api.dto.JobSubmissionDetailsDTO;

public class ScreeningSubmissionDetailsDTO extends JobSubmissionDetailsDTO {

	private int iscreenCores;

	private int iscreenMemory;

	public ScreeningSubmissionDetailsDTO() {
		
	}

	public ScreeningSubmissionDetailsDTO(int iscreenCores, int iscreenMemory, int maxChunkSize, 
			int negativePriority, int schedulerSlotsPerJob, String sgeOptionString) {
		// Reorders the incoming values for the base constructor, which takes the slot count first,
		// then the chunk size, the priority and the option string.
		super(schedulerSlotsPerJob, maxChunkSize, negativePriority, sgeOptionString);
		this.iscreenCores = iscreenCores;
		this.iscreenMemory = iscreenMemory;
	}

	public int getIscreenCores() {
		return iscreenCores;
	}

	public int getIscreenMemory() {
		return iscreenMemory;
	}

	public void setIscreenCores(int iscreenCores) {
		this.iscreenCores = iscreenCores;
	}

	public void setIscreenMemory(int iscreenMemory) {
		this.iscreenMemory = iscreenMemory;
	}

	@Override
	public String toString() {
		// Prints the two local fields and the slot count, then embeds the base class's own
		// toString output.
		return new StringBuilder("ScreeningSubmissionDetailsDTO [iscreenCores=").append(iscreenCores)
			.append(", iscreenMemory=").append(iscreenMemory).append(", schedulerSlotsPerJob=")
			.append(getSchedulerSlotsPerJob()).append(", super.toString()=").append(super.toString()).append("]").toString();
	}
	
}
