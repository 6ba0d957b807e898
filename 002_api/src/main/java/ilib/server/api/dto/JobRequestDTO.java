/*
 * Carries a job name and the requesting user, with Bean Validation constraints that reject a null
 * field or a job name of the wrong shape.
 */
package ilib.server.api.dto;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class JobRequestDTO
{
  /**
   * The job name must start with a letter, followed by letters, digits or _!()=-, so "job_1"
   * passes and "1job" fails.
   */
  @NotNull
  @Pattern(regexp = "[a-zA-Z]+[a-zA-Z0-9_!()=-]*")
  private String jobName;
  @NotNull
  private String username;

  public JobRequestDTO()
  {

  }
  public JobRequestDTO(String jobName, String username)
  {
    super();
    this.jobName = jobName;
    this.username = username;
  }
  public String getJobName()
  {
    return jobName;
  }
  public String getUsername()
  {
    return username;
  }
  public void setJobName(String jobName)
  {
    this.jobName = jobName;
  }
  public void setUsername(String username)
  {
    this.username = username;
  }
  @Override
  public String toString()
  {
    return "JobRequestDTO [jobName=" + jobName + ", username=" + username + "]";
  }
}
