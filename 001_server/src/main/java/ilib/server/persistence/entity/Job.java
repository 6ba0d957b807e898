/*
 * Abstract JPA base for server jobs, holding the status, working directory, command, timestamps,
 * optional owner and the grid executions a job runs as. With table-per-class inheritance, each
 * concrete subclass such as ConfgenJob gets its own table that repeats these columns. Ids
 * therefore come from one shared table generator so they stay unique across those tables. The
 * status helpers read jobStatus, and the creation time is stamped just before the first persist.
 */
package ilib.server.persistence.entity;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Inheritance(strategy=InheritanceType.TABLE_PER_CLASS)
public abstract class Job {
	private String command;
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "created", nullable = false)
	private Date created;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date 	finishedTimestamp;
	
	@Column(nullable = false)
	private String directory;
	
	/**
	 * columnDefinition only takes effect when the provider generates the schema; the Java field
	 * starts false either way.
	 */
	@Column(nullable = false, columnDefinition="BOOLEAN DEFAULT FALSE")
	private boolean directoryMoved;

	/**
	 * Starts as RUNNING_OR_PENDING both in Java and in the generated column default, and is stored
	 * by constant name.
	 */
	@Column(length=32, columnDefinition = "varchar(32) default 'RUNNING_OR_PENDING'")
	@Enumerated(EnumType.STRING)
	private JobStatus jobStatus = JobStatus.RUNNING_OR_PENDING;
	
	/**
	 * A single row of SEQUENCE_TABLE, keyed EMP_SEQ in SEQ_NAME, counts ids in SEQ_COUNT for every
	 * Job subclass. With allocationSize 1, each new job reads and advances the counter by one, so
	 * ids never repeat across subclass tables. The cost is one table access per insert.
	 */
	@Id
	@TableGenerator( 
			name="TABLE_GEN", 
			table="SEQUENCE_TABLE", 
			pkColumnName="SEQ_NAME", 
			valueColumnName="SEQ_COUNT", 
			pkColumnValue="EMP_SEQ",
			allocationSize=1 
	)
	
	@GeneratedValue(strategy=GenerationType.TABLE, generator="TABLE_GEN")
	@Column(name = "JOB_ID", unique = true, nullable = false)
	private Long id;
	
	/**
	 * Owned by the job field of GridExecution. Cascade ALL saves and removes the listed executions
	 * together with the job.
	 */
	@OneToMany( cascade=CascadeType.ALL, mappedBy="job")
	private List<GridExecution> gridExecutions;
	
	
	private String nativeSpecification;

	private String errorMessage;
	
	private String name;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="user_id")
	private User user; // might be null
	
	public String getCommand() {
		return command;
	}
	

	public Date getCreated() {
		return created;
	}

	public String getDirectory() {
		return directory;
	}
	
	public Long getId() {
		return id;
	}
	
	
	public String getNativeSpecification() {
		return nativeSpecification;
	}
	
	public User getUser() {
		return user;
	}

	public boolean isDirectoryMoved() {
		return directoryMoved;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		// A message longer than 255 characters (the default JPA string column length) is cut to
		// its first 250 characters plus [...], giving exactly 255. A 300-character message becomes
		// 250 + 5 = 255, while one of exactly 255 is kept as it is. A null message throws
		// NullPointerException here.
		if(errorMessage.length() > 255){
			errorMessage = errorMessage.substring(0, 250) + "[...]";
		}
		this.errorMessage = errorMessage;
	}
	
	/**
	 * Runs just before the first persist and overwrites any date given to setCreated, so the
	 * non-nullable created column is filled on insert.
	 */
	@PrePersist
	private void onCreate() {
	    created = new Date();
	}
	
	public void setCommand(String command) {
		this.command = command;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
	
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public void setDirectoryMoved(boolean directoryMoved) {
		this.directoryMoved = directoryMoved;
	}

	public void setId(Long id) {
		this.id = id;
	}

	
	public void setNativeSpecification(String nativeSpecification) {
		this.nativeSpecification = nativeSpecification;
	}

	public void setUser(User user) {
		this.user = user;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public Date getFinishedTimestamp() {
		return finishedTimestamp;
	}


	public JobStatus getJobStatus() {
		return jobStatus;
	}


	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}


	public void setFinishedTimestamp(Date finishedTimestamp) {
		this.finishedTimestamp = finishedTimestamp;
	}
	
	
	public boolean isCanceled() {
		// A null status gives false here, as it does in isFinishedSuccess and isFinishedError.
		if (this.jobStatus != null && this.jobStatus.equals(JobStatus.FINISHED_CANCELED)){
			return true;
		}
		return false;
	}
	
	public boolean isRunningOrPending() {
		// Unlike the other status checks, a null status counts as running or pending, because only
		// a non-null, different status returns false.
		if (this.jobStatus != null && !this.jobStatus.equals(JobStatus.RUNNING_OR_PENDING)){
			return false;
		}
		return true;
	}
	
	public boolean isFinishedSuccess() {
		if (this.jobStatus != null && this.jobStatus.equals(JobStatus.FINISHED_SUCCESS)){
			return true;
		}
		return false;
	}
	
	public boolean isFinishedError() {
		if (this.jobStatus != null && this.jobStatus.equals(JobStatus.FINISHED_ERROR)){
			return true;
		}
		return false;
	}


	public List<GridExecution> getGridExecutions() {
		return gridExecutions;
	}


	public void setGridExecutions(List<GridExecution> gridExecutions) {
		this.gridExecutions = gridExecutions;
	}
	
}
