package ilib.server.persistence.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * One scheduler job of a job: a sub-job over the 1-based molecule range firstIndex..lastIndex,
 * or over everything when both are -1.
 */
@Entity
public abstract class GridExecution {

	@Id
	@GeneratedValue
	private Long id;

	private String errorMessage;

	private int firstIndex;

	private int lastIndex;

	@ManyToOne
	@JoinColumn(name = "JOB_ID")
	private Job job;

	private int progress;

	private Long schedulerId;

	public GridExecution() {
	}

	public GridExecution(int firstIndex, int lastIndex) {
		this.firstIndex = firstIndex;
		this.lastIndex = lastIndex;
	}

	/**
	 * The name of the sub-job's own folder inside the job directory.
	 */
	public abstract String getFileIdentifier();

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getFirstIndex() {
		return firstIndex;
	}

	public Long getId() {
		return id;
	}

	public Job getJob() {
		return job;
	}

	/**
	 * The number of molecules this execution handles; the unsplit screening execution handles all
	 * of its job's molecules.
	 */
	public int getJobSize() {
		if (firstIndex < 0 && job instanceof ScreeningJob) {
			return ((ScreeningJob) job).getTotalNumberCompounds();
		}
		return lastIndex - firstIndex + 1;
	}

	public int getLastIndex() {
		return lastIndex;
	}

	public int getProgress() {
		return progress;
	}

	public Long getSchedulerId() {
		return schedulerId;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setJob(Job job) {
		this.job = job;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * Takes the id as the scheduler prints it, e.g. "103".
	 */
	public void setSchedulerId(String schedulerId) {
		this.schedulerId = Long.valueOf(schedulerId.trim());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", schedulerId=" + schedulerId + ", firstIndex="
				+ firstIndex + ", lastIndex=" + lastIndex + ", progress=" + progress + "]";
	}
}
