/*
 * Request to start a job, adding settings, submission details, a remote input path, an output
 * database name and two flags to the job name and user. Validation requires the output name to end
 * in ".ldb".
 */
package ilib.server.api.dto.confgen;

import ilib.server.api.dto.JobRequestDTO;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class ConfgenRequestDTO extends JobRequestDTO
{
  private boolean allowDuplicates;
  private ConfgenSettingsDTO confgenSettingsDTO;
  private ConfGenSubmissionDetailsDTO confGenSubmissionDetailsDTO;
  private String remoteInputFilePath;
  /**
   * Must be one or more letters, digits or _?!()=- followed by ".ldb": "run_1.ldb" passes, while
   * "run.db" and ".ldb" alone fail.
   */
  @NotNull
  @Pattern(regexp = "[a-zA-Z0-9_?!()=-]+\\.ldb")
  private String outputDatabaseName;

  private boolean writeProperties;

  public ConfgenRequestDTO()
  {

  }

  public ConfgenRequestDTO(ConfgenSettingsDTO confgenSettingsDTO,
      ConfGenSubmissionDetailsDTO confGenSubmissionDetailsDTO)
  {
    super();
    this.confgenSettingsDTO = confgenSettingsDTO;
    this.confGenSubmissionDetailsDTO = confGenSubmissionDetailsDTO;
  }

  public ConfgenSettingsDTO getConfgenSettingsDTO()
  {
    return confgenSettingsDTO;
  }

  public ConfGenSubmissionDetailsDTO getConfGenSubmissionDetailsDTO()
  {
    return confGenSubmissionDetailsDTO;
  }

  public String getOutputDatabaseName()
  {
    return outputDatabaseName;
  }

  public boolean isAllowDuplicates()
  {
    return allowDuplicates;
  }

  public boolean isWriteProperties()
  {
    return writeProperties;
  }

  public void setAllowDuplicates(final boolean allowDuplicates)
  {
    this.allowDuplicates = allowDuplicates;
  }

  public void setConfgenSettingsDTO(final ConfgenSettingsDTO confgenSettingsDTO)
  {
    this.confgenSettingsDTO = confgenSettingsDTO;
  }

  public void setConfGenSubmissionDetailsDTO(final ConfGenSubmissionDetailsDTO confGenSubmissionDetailsDTO)
  {
    this.confGenSubmissionDetailsDTO = confGenSubmissionDetailsDTO;
  }

  public String getRemoteInputFilePath()
  {
    return remoteInputFilePath;
  }

  public void setRemoteInputFilePath(String remoteInputFilePath)
  {
    this.remoteInputFilePath = remoteInputFilePath;
  }

  public void setOutputDatabaseName(final String outputDatabaseName)
  {
    this.outputDatabaseName = outputDatabaseName;
  }

  public void setWriteProperties(final boolean writeProperties)
  {
    this.writeProperties = writeProperties;
  }

  /**
   * The output name, input path and flags are not included in this text.
   */
  @Override
  public String toString()
  {
    return "ConfgenRequestDTO [confgenSettingsDTO=" + confgenSettingsDTO
        + ", confGenSubmissionDetailsDTO=" + confGenSubmissionDetailsDTO + ", getJobName()="
        + getJobName() + ", getUsername()=" + getUsername() + "]";
  }
}
