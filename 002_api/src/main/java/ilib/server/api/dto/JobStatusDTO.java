/*
 * Base status record for a job: creation and finish times, an id, a name, a state and an
 * accumulated error text, all filled through setters and read through getters. Subclasses add
 * job-specific detail on top of it.
 */
package ilib.server.api.dto;

import java.util.Date;

public abstract class JobStatusDTO
{
  public static enum JobState
  {
    FINISHED_CANCELED, FINISHED_ERROR, FINISHED_SUCCESS, RUNNING_OR_PENDING, NOT_AVAILABLE
  };
  /**
   * Empty text meaning no error; it is both the initial message and what a null message is reset
   * to before appending.
   */
  public static final String NO_ERROR = "";
  private Date created;
  private String errorMessage = NO_ERROR;
  private boolean finished;
  private Date finishedTimestamp;
  private Long internadId;
  private JobState jobState;
  private String name;

  public JobStatusDTO()
  {

  }

  /**
   * Appends the message plus a newline, so calls with "a" then "b" give "a\nb\n". A null left by
   * setErrorMessage(null) is treated as empty first.
   */
  public void addErrorMessage(final String message)
  {
    if (errorMessage == null)
      errorMessage = NO_ERROR;
    errorMessage += message + "\n";
  }

  public Date getCreated()
  {
    return created;
  }

  /**
   * An unset state is reported as NOT_AVAILABLE, so this getter never returns null.
   */
  public JobState getJobState()
  {
    if (jobState == null)
      return JobState.NOT_AVAILABLE;
    return jobState;
  }

  public void setJobState(final JobState jobState)
  {
    this.jobState = jobState;
  }

  public String getErrorMessage()
  {
    return errorMessage;
  }
  public Date getFinishedTimestamp()
  {
    return finishedTimestamp;
  }
  public Long getInternadId()
  {
    return internadId;
  }
  public String getName()
  {
    return name;
  }
  public boolean isFinished()
  {
    return finished;
  }
  public void setCreated(final Date created)
  {
    this.created = created;
  }
  public void setErrorMessage(final String errorMessage)
  {
    this.errorMessage = errorMessage;
  }
  public void setFinished(final boolean finished)
  {
    this.finished = finished;
  }
  public void setFinishedTimestamp(final Date finishedTimestamp)
  {
    this.finishedTimestamp = finishedTimestamp;
  }
  public void setInternadId(final Long internadId)
  {
    this.internadId = internadId;
  }
  public void setName(final String name)
  {
    this.name = name;
  }

  @Override
  public String toString()
  {
    return "JobStatusDTO [internadId=" + internadId + ", name=" + name + ", created=" + created
        + ", finishedTimestamp=" + finishedTimestamp + ", finished=" + finished + "]";
  }

}
