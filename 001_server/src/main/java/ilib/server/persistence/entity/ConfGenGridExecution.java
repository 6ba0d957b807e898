package ilib.server.persistence.entity;

import javax.persistence.Entity;

@Entity
public class ConfGenGridExecution extends GridExecution {

	public ConfGenGridExecution() {
	}

	public ConfGenGridExecution(int firstIndex, int lastIndex, Long jobID) {
		super(firstIndex, lastIndex);
	}

	/**
	 * "chunk" plus the first index, e.g. "chunk101", or "chunk-1" for the unsplit job.
	 */
	@Override
	public String getFileIdentifier() {
		return "chunk" + getFirstIndex();
	}
}
