/*
 * Holds fourteen settings for one run as plain values with getters and setters. Nothing is
 * validated or range-checked, so numbers left unset are 0, flags are false and the two strings are
 * null. The same object travels in ConfgenRequestDTO and is reported back in ConfGenJobStatusDTO.
 */
package ilib.server.api.dto.confgen;

public class ConfgenSettingsDTO
{
  private String confgenType;
  private double energyWindow;
  private boolean enumNitrogen;
  private boolean enumRing;
  private boolean generateCoords;
  private boolean includeInput;
  /**
   * These ints accept any value, including zero and negatives, and are passed on unchanged.
   */
  private int maxConfs;
  private int maxFragmentBuildTime;
  private int maxPoolSize;
  private double rmsThreshold;
  private boolean skipIf3DCoordsExist;
  private int timeout;
  /**
   * Unlike the other fields this one has package access, so classes in ilib.server.api.dto.confgen
   * can read and write it directly as well as through its accessors.
   */
  boolean torsionDrive;
  private String nameProperty;


  public ConfgenSettingsDTO()
  {

  }

  /**
   * Takes all fourteen values in field declaration order, from confgenType to nameProperty; with
   * this many positional arguments of repeated types, two swapped ints or booleans still compile.
   */
  public ConfgenSettingsDTO(String confgenType, double energyWindow, boolean enumNitrogen,
      boolean enumRing, boolean generateCoords, boolean includeInput, int maxConfs,
      int maxFragmentBuildTime, int maxPoolSize, double rmsThreshold, boolean skipIf3DCoordsExist,
      int timeout, boolean torsionDrive, String nameProperty)
  {
    super();
    this.confgenType = confgenType;
    this.energyWindow = energyWindow;
    this.enumNitrogen = enumNitrogen;
    this.enumRing = enumRing;
    this.generateCoords = generateCoords;
    this.includeInput = includeInput;
    this.maxConfs = maxConfs;
    this.maxFragmentBuildTime = maxFragmentBuildTime;
    this.maxPoolSize = maxPoolSize;
    this.rmsThreshold = rmsThreshold;
    this.skipIf3DCoordsExist = skipIf3DCoordsExist;
    this.timeout = timeout;
    this.torsionDrive = torsionDrive;
    this.nameProperty = nameProperty;
  }

  public String getConfgenType()
  {
    return confgenType;
  }

  public double getEnergyWindow()
  {
    return energyWindow;
  }

  public int getMaxConfs()
  {
    return maxConfs;
  }

  public int getMaxFragmentBuildTime()
  {
    return maxFragmentBuildTime;
  }

  public int getMaxPoolSize()
  {
    return maxPoolSize;
  }

  public double getRmsThreshold()
  {
    return rmsThreshold;
  }

  public int getTimeout()
  {
    return timeout;
  }

  public boolean isEnumNitrogen()
  {
    return enumNitrogen;
  }

  public boolean isEnumRing()
  {
    return enumRing;
  }

  public boolean isGenerateCoords()
  {
    return generateCoords;
  }

  public boolean isIncludeInput()
  {
    return includeInput;
  }

  public boolean isTorsionDrive()
  {
    return torsionDrive;
  }

  public void setConfgenType(final String confgenType)
  {
    this.confgenType = confgenType;
  }

  public void setEnergyWindow(final double energyWindow)
  {
    this.energyWindow = energyWindow;
  }

  public void setEnumNitrogen(final boolean enumNitrogen)
  {
    this.enumNitrogen = enumNitrogen;
  }

  public void setEnumRing(final boolean enumRing)
  {
    this.enumRing = enumRing;
  }

  public void setGenerateCoords(final boolean generateCoords)
  {
    this.generateCoords = generateCoords;
  }

  public void setIncludeInput(final boolean includeInput)
  {
    this.includeInput = includeInput;
  }

  public void setMaxConfs(int maxConfs)
  {
    this.maxConfs = maxConfs;
  }

  public void setMaxFragmentBuildTime(int maxFragmentBuildTime)
  {
    this.maxFragmentBuildTime = maxFragmentBuildTime;
  }

  public void setMaxPoolSize(final int maxPoolSize)
  {
    this.maxPoolSize = maxPoolSize;
  }

  public void setRmsThreshold(final double rmsThreshold)
  {
    this.rmsThreshold = rmsThreshold;
  }

  public void setSkipIf3DCoordsExist(boolean skipIf3DCoordsExist)
  {
    this.skipIf3DCoordsExist = skipIf3DCoordsExist;
  }

  public void setTimeout(final int timeout)
  {
    this.timeout = timeout;
  }

  public void setTorsionDrive(final boolean torsionDrive)
  {
    this.torsionDrive = torsionDrive;
  }

  /**
   * The flag is read through skipIf3DCoordsExist() rather than an is-prefixed getter, so code
   * looking for isSkipIf3DCoordsExist will not find one.
   */
  public boolean skipIf3DCoordsExist()
  {
    return skipIf3DCoordsExist;
  }

  public String getNameProperty()
  {
    return nameProperty;
  }

  public void setNameProperty(String nameProperty)
  {
    this.nameProperty = nameProperty;
  }

  /**
   * Lists every one of the fourteen fields, unlike the toString methods of the request and status
   * classes.
   */
  @Override
  public String toString()
  {
    return "ConfgenSettingsDTO [confgenType=" + confgenType + ", energyWindow=" + energyWindow
        + ", enumNitrogen=" + enumNitrogen + ", enumRing=" + enumRing + ", generateCoords="
        + generateCoords + ", includeInput=" + includeInput + ", maxConfs=" + maxConfs
        + ", maxFragmentBuildTime=" + maxFragmentBuildTime + ", maxPoolSize=" + maxPoolSize
        + ", rmsThreshold=" + rmsThreshold + ", skipIf3DCoordsExist=" + skipIf3DCoordsExist
        + ", timeout=" + timeout + ", torsionDrive=" + torsionDrive + ", nameProperty="
        + nameProperty + "]";
  }
}
