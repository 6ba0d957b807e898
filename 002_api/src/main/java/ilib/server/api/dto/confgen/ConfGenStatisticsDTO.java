/*
 * Carries the counters of a finished conformer generation job as plain fields with getters and
 * setters and no logic, so any field never set reads as 0.
 */
package ilib.server.api.dto.confgen;

/**
 * Counters of a finished conformer generation job, summed over its sub-jobs.
 */
public class ConfGenStatisticsDTO
{
  private long confGenFailed;
  private long droppedEntries;
  /**
   * The only floating-point field; all the others are whole counts.
   */
  private float executionTime;
  /**
   * An int while the other counters are long, so it holds the smallest range.
   */
  private int importFailed;
  private long insertedEntries;
  private long removedDuplicates;
  private long retainedEntries;
  private long updatedEntries;

  public long getConfGenFailed()
  {
    return confGenFailed;
  }

  public long getDroppedEntries()
  {
    return droppedEntries;
  }

  public float getExecutionTime()
  {
    return executionTime;
  }

  public int getImportFailed()
  {
    return importFailed;
  }

  public long getInsertedEntries()
  {
    return insertedEntries;
  }

  public long getRemovedDuplicates()
  {
    return removedDuplicates;
  }

  public long getRetainedEntries()
  {
    return retainedEntries;
  }

  public long getUpdatedEntries()
  {
    return updatedEntries;
  }

  /**
   * No setter checks its value, so negative or mutually inconsistent counters pass through
   * unchanged.
   */
  public void setConfGenFailed(final long confGenFailed)
  {
    this.confGenFailed = confGenFailed;
  }

  public void setDroppedEntries(final long droppedEntries)
  {
    this.droppedEntries = droppedEntries;
  }

  public void setExecutionTime(final float executionTime)
  {
    this.executionTime = executionTime;
  }

  public void setImportFailed(final int importFailed)
  {
    this.importFailed = importFailed;
  }

  public void setInsertedEntries(final long insertedEntries)
  {
    this.insertedEntries = insertedEntries;
  }

  public void setRemovedDuplicates(final long removedDuplicates)
  {
    this.removedDuplicates = removedDuplicates;
  }

  public void setRetainedEntries(final long retainedEntries)
  {
    this.retainedEntries = retainedEntries;
  }

  public void setUpdatedEntries(final long updatedEntries)
  {
    this.updatedEntries = updatedEntries;
  }

}
