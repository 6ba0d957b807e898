/*
 * Abstract holder of scheduler submission parameters: slots per job, maximum chunk size, a
 * priority value and an option string. Values are stored as given with no range checks, and unset
 * numbers stay 0.
 */
package ilib.server.api.dto;

public abstract class JobSubmissionDetailsDTO
{
  private int maxChunkSize;
  private int negativePriority;
  private int schedulerSlotsPerJob;
  private String sgeOptionString;

  public JobSubmissionDetailsDTO()
  {

  }

  /**
   * Arguments come in the order slots, chunk size, priority, option string, which differs from the
   * field order, so check positions when calling.
   */
  public JobSubmissionDetailsDTO(int schedulerSlotsPerJob, int maxChunkSize, int negativePriority,
      String sgeOptionString)
  {
    super();
    this.schedulerSlotsPerJob = schedulerSlotsPerJob;
    this.maxChunkSize = maxChunkSize;
    this.negativePriority = negativePriority;
    this.sgeOptionString = sgeOptionString;
  }

  public int getMaxChunkSize()
  {
    return maxChunkSize;
  }

  public int getNegativePriority()
  {
    return negativePriority;
  }

  public int getSchedulerSlotsPerJob()
  {
    return schedulerSlotsPerJob;
  }

  public String getSgeOptionString()
  {
    return sgeOptionString;
  }

  public void setMaxChunkSize(final int maxChunkSize)
  {
    this.maxChunkSize = maxChunkSize;
  }

  public void setNegativePriority(final int negativePriority)
  {
    this.negativePriority = negativePriority;
  }

  public void setSgeOptionString(final String sgeOptionString)
  {
    this.sgeOptionString = sgeOptionString;
  }

  public void setSchedulerSlotsPerJob(final int schedulerSlotsPerJob)
  {
    this.schedulerSlotsPerJob = schedulerSlotsPerJob;
  }

  /**
   * The text shows only the priority and the option string.
   */
  @Override
  public String toString()
  {
    return "JobSubmissionDetailsDTO [negativePriority=" + negativePriority + ", sgeOptionString="
        + sgeOptionString + "]";
  }
}
