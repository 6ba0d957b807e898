/*
 * Holds the result counters and run time of one conformer-generation job as a JPA entity linked
 * one-to-one to a ConfgenJob. Through @MapsId the row's primary key is the job's id, so
 * setConfgenJob must be called before persisting. ConfgenJob holds the inverse side with cascade
 * ALL, so saving a job writes this row only when the job's own field also points here. Counters
 * are changed only through setters, and equals and hashCode cover every field.
 */
package ilib.server.persistence.entity;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;

@Entity
public class ConfGenStatistics {	
	private long confGenFailed = 0;
	
	/**
	 * LAZY is a hint to the JPA provider, so the job may load only when getConfgenJob is first
	 * used inside an open persistence context.
	 */
	@OneToOne(fetch=FetchType.LAZY)
	@MapsId
	private ConfgenJob confgenJob;
	
	private long droppedEntries = 0;
	
	private float executionTime = 0;
	
	@Id
	private Long id;
	
	private int importFailed = 0;
	
	private long insertedEntries = 0;
	
	private long removedDuplicates = 0;
	
	private long retainedEntries = 0;
	
	private long updatedEntries = 0;
	
	public ConfGenStatistics() {
		
	}

	public long getConfGenFailed() {
		return confGenFailed;
	}

	public ConfgenJob getConfgenJob() {
		return confgenJob;
	}

	/**
	 * Uses the usual 31-based fold over every field. Each long is folded to an int by XOR-ing its
	 * high half into its low half, so 1 gives 1 and 4294967296 (2^32) also gives 1. Any field
	 * added to equals must also be added here, or equal objects could hash differently.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (confGenFailed ^ (confGenFailed >>> 32));
		result = prime * result + ((confgenJob == null) ? 0 : confgenJob.hashCode());
		result = prime * result + (int) (droppedEntries ^ (droppedEntries >>> 32));
		// floatToIntBits is used here and in equals so that NaN matches NaN, while 0.0 and -0.0
		// differ, as with Float.equals.
		result = prime * result + Float.floatToIntBits(executionTime);
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + importFailed;
		result = prime * result + (int) (insertedEntries ^ (insertedEntries >>> 32));
		result = prime * result + (int) (removedDuplicates ^ (removedDuplicates >>> 32));
		result = prime * result + (int) (retainedEntries ^ (retainedEntries >>> 32));
		result = prime * result + (int) (updatedEntries ^ (updatedEntries >>> 32));
		return result;
	}

	/**
	 * Requires the exact same class, so a subclass instance never equals this one. The job and the
	 * id are compared null-safely.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConfGenStatistics other = (ConfGenStatistics) obj;
		if (confGenFailed != other.confGenFailed)
			return false;
		if (confgenJob == null) {
			if (other.confgenJob != null)
				return false;
		} else if (!confgenJob.equals(other.confgenJob))
			return false;
		if (droppedEntries != other.droppedEntries)
			return false;
		if (Float.floatToIntBits(executionTime) != Float.floatToIntBits(other.executionTime))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (importFailed != other.importFailed)
			return false;
		if (insertedEntries != other.insertedEntries)
			return false;
		if (removedDuplicates != other.removedDuplicates)
			return false;
		if (retainedEntries != other.retainedEntries)
			return false;
		if (updatedEntries != other.updatedEntries)
			return false;
		return true;
	}

	// The id is shared with the owning job (@MapsId)
	public void setConfgenJob(ConfgenJob confgenJob) {
		// A null job throws NullPointerException on the next line. The id is read at call time, so
		// a job that has not been persisted yet (generated id still null) leaves this id null. The
		// job's confGenStatistics field is not set here; set it as well.
		this.confgenJob = confgenJob;
		this.id = confgenJob.getId();
	}

	public long getDroppedEntries() {
		return droppedEntries;
	}

	public float getExecutionTime() {
		return executionTime;
	}
	
	public Long getId() {
		return id;
	}

	public int getImportFailed() {
		return importFailed;
	}

	public long getInsertedEntries() {
		return insertedEntries;
	}

	public long getRemovedDuplicates() {
		return removedDuplicates;
	}

	public long getRetainedEntries() {
		return retainedEntries;
	}

	public long getUpdatedEntries() {
		return updatedEntries;
	}

	public void setConfGenFailed(long confGenFailed) {
		this.confGenFailed = confGenFailed;
	}
	
	public void setDroppedEntries(long droppedEntries) {
		this.droppedEntries = droppedEntries;
	}

	public void setExecutionTime(float executionTime) {
		this.executionTime = executionTime;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setImportFailed(int importFailed) {
		this.importFailed = importFailed;
	}

	public void setInsertedEntries(long insertedEntries) {
		this.insertedEntries = insertedEntries;
	}

	public void setRemovedDuplicates(long removedDuplicates) {
		this.removedDuplicates = removedDuplicates;
	}
	
	public void setRetainedEntries(long retainedEntries) {
		this.retainedEntries = retainedEntries;
	}

	public void setUpdatedEntries(long updatedEntries) {
		this.updatedEntries = updatedEntries;
	}

	@Override
	public String toString() {
		return "ConfGenStatistics [confGenFailed=" + confGenFailed + ", confgenJob=" + confgenJob
				+ ", droppedEntries=" + droppedEntries + ", executionTime=" + executionTime + ", id=" + id
				+ ", importFailed=" + importFailed + ", insertedEntries=" + insertedEntries
				+ ", removedDuplicates=" + removedDuplicates + ", retainedEntries=" + retainedEntries
				+ ", updatedEntries=" + updatedEntries + "]";
	}

}
