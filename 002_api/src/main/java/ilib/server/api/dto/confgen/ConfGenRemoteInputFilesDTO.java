package ilib.server.api.dto.confgen;

import java.util.Set;

/**
 * The input files that the server offers for conformer generation, as absolute paths.
 */
public class ConfGenRemoteInputFilesDTO
{
  private Set<String> remoteInputFilePaths;

  public Set<String> getRemoteInputFilePaths()
  {
    return remoteInputFilePaths;
  }

  public void setRemoteInputFilePaths(final Set<String> remoteInputFilePaths)
  {
    this.remoteInputFilePaths = remoteInputFilePaths;
  }
}
