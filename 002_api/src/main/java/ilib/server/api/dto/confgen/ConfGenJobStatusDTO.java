/*
 * Extends the common job status with the settings the job ran with, its statistics, a progress
 * percentage and two lists: scheduler executions and screening database properties. Both lists are
 * created lazily by their add methods, so a getter returns null until an add or a set has run. A
 * setter replaces the list object, and later adds append to that new list.
 */
package ilib.server.api.dto.confgen;

import ilib.server.api.dto.JobStatusDTO;
import ilib.server.api.dto.screening.SchedulerExecutionDTO;
import ilib.server.api.dto.screening.ScreeningDatabasePropertiesDTO;

import java.util.ArrayList;
import java.util.List;

public class ConfGenJobStatusDTO extends JobStatusDTO
{
  /**
   * Stays null until addScreeningDatabasePropertiesDTO or the setter is called.
   */
  private List<ScreeningDatabasePropertiesDTO> screeningDatabasePropertiesDTOs;

  private ConfgenSettingsDTO confgenSettingsDTO;
  private ConfGenStatisticsDTO confGenStatisticsDTO;
  private int progressPercent;
  private List<SchedulerExecutionDTO> schedulerExecutions;

  /**
   * Creates the list on first use, then appends; duplicates and null elements are kept as given.
   */
  public void addSchedulerExecution(final SchedulerExecutionDTO schedulerExecutionDTO)
  {
    if (schedulerExecutions == null)
      schedulerExecutions = new ArrayList<SchedulerExecutionDTO>();
    schedulerExecutions.add(schedulerExecutionDTO);
  }

  public void addScreeningDatabasePropertiesDTO(final ScreeningDatabasePropertiesDTO spsDTO)
  {
    if (screeningDatabasePropertiesDTOs == null)
      screeningDatabasePropertiesDTOs = new ArrayList<ScreeningDatabasePropertiesDTO>();
    screeningDatabasePropertiesDTOs.add(spsDTO);
  }

  public ConfgenSettingsDTO getConfgenSettingsDTO()
  {
    return confgenSettingsDTO;
  }

  public ConfGenStatisticsDTO getConfGenStatisticsDTO()
  {
    return confGenStatisticsDTO;
  }

  public int getProgressPercent()
  {
    return progressPercent;
  }

  public List<SchedulerExecutionDTO> getSchedulerExecutions()
  {
    return schedulerExecutions;
  }

  public void setConfgenSettingsDTO(final ConfgenSettingsDTO confgenSettingsDTO)
  {
    this.confgenSettingsDTO = confgenSettingsDTO;
  }

  public void setConfGenStatisticsDTO(final ConfGenStatisticsDTO confGenStatisticsDTO)
  {
    this.confGenStatisticsDTO = confGenStatisticsDTO;
  }

  /**
   * The screening database properties list is not part of this text.
   */
  @Override
  public String toString()
  {
    return "ConfGenJobStatusDTO [confgenSettingsDTO=" + confgenSettingsDTO
        + ", confGenStatisticsDTO=" + confGenStatisticsDTO + ", progressPercent=" + progressPercent
        + ", schedulerExecutions=" + schedulerExecutions + "]";
  }

  public void setProgressPercent(final int progressPercent)
  {
    this.progressPercent = progressPercent;
  }

  /**
   * Later addSchedulerExecution calls append to the passed list itself, so the caller and this
   * object share it; passing null makes the next add start a fresh list.
   */
  public void setSchedulerExecutions(final List<SchedulerExecutionDTO> schedulerExecutions)
  {
    this.schedulerExecutions = schedulerExecutions;
  }

  public List<ScreeningDatabasePropertiesDTO> getScreeningDatabasePropertiesDTOs()
  {
    return screeningDatabasePropertiesDTOs;
  }

  public void setScreeningDatabasePropertiesDTOs(final List<ScreeningDatabasePropertiesDTO> screeningDatabasePropertiesDTOs)
  {
    this.screeningDatabasePropertiesDTOs = screeningDatabasePropertiesDTOs;
  }

}
