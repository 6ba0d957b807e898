package ilib.server.api.constants;

/**
 * Program states of a scheduler job. toString gives the text that the parsers and controllers
 * compare against, e.g. "Queued and Active".
 */
public enum JobProgramStatusStrings
{
  RUNNING("Running"), QUEUED_ACTIVE("Queued and Active"), DONE("Done"), FAILED("Failed"),
  UNDETERMINED("Undetermined");

  private final String text;

  private JobProgramStatusStrings(final String text)
  {
    this.text = text;
  }

  @Override
  public String toString()
  {
    return text;
  }
}
