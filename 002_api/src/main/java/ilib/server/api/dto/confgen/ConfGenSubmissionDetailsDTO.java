package ilib.server.api.dto.confgen;

import ilib.server.api.dto.JobSubmissionDetailsDTO;

/**
 * Scheduler options of a conformer generation submission; it adds nothing to the shared ones.
 */
public class ConfGenSubmissionDetailsDTO extends JobSubmissionDetailsDTO
{
  public ConfGenSubmissionDetailsDTO()
  {

  }

  public ConfGenSubmissionDetailsDTO(int schedulerSlotsPerJob, int maxChunkSize,
      int negativePriority, String sgeOptionString)
  {
    super(schedulerSlotsPerJob, maxChunkSize, negativePriority, sgeOptionString);
  }
}
