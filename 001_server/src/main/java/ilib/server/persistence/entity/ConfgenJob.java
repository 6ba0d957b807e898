/*
 * Stores the settings of one conformer-generation job as a JPA entity, on top of the common job
 * columns it inherits from Job, in its own table. Two nested enums convert between short text
 * forms and constants: ConfGenInputType by file extension and ConfgenType by a lowercase name.
 * Both enum columns hold the constant name, not the toString text. Run results live in a separate
 * ConfGenStatistics row, linked one-to-one and written through this side's cascade.
 */
package ilib.server.persistence.entity;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.OneToOne;

@Entity
public class ConfgenJob extends Job {
	
	private boolean allowDuplicates;
	
	/**
	 * Inverse side: the foreign key and the shared id live on ConfGenStatistics. Cascade ALL saves
	 * or removes the statistics object referenced here together with the job, so the link must be
	 * set on this side as well as on the statistics side.
	 */
	@OneToOne(mappedBy = "confgenJob", cascade = CascadeType.ALL)
	private ConfGenStatistics confGenStatistics;
	
	/**
	 * EnumType.STRING stores name(), for example ICON_BEST, not the toString text icon-best.
	 * Renaming a constant therefore leaves existing rows unreadable. The 32-character column fits
	 * the longest current name.
	 */
	@Column(length=32, columnDefinition = "varchar(32)")
	@Enumerated(EnumType.STRING)
	private ConfgenType confgenType;
	
	/**
	 * Also stored by constant name, such as SDF_GZ. No length is given, so the provider's default
	 * column length applies.
	 */
	@Enumerated(EnumType.STRING)
	private ConfGenInputType inputType;
	
	private String inputPath;
	
	private double energyWindow;
	
	private boolean enumNitrogen;

	private boolean enumRing;
	
	private boolean generateCoords;
	
	private boolean includeInput;
	private int maxConfs;
	private int maxFragmentBuildTime;
	
	private int maxPoolSize;
	
	private String outputDatabaseName;
	private int progressPercent;
	
	private double rmsThreshold;
	private boolean skipIf3DCoordsExist;

	private int timeout;

	boolean torsionDrive;
	
	private String nameProperty;

	public enum ConfGenInputType {
		SDF ("sdf"), 
		SD ("sd"), 
		SDF_ZIP ( "sdf.zip"), 
		SD_ZIP ( "sd.zip"), 
		SDF_GZ ( "sdf.gz"),
		SD_GZ ( "sd.gz"),
		DWAR ( "dwar"),
		MOL2 ("mol2"),
		SMI ("smi");


		private final String extension;

		private ConfGenInputType(String extension) {
			this.extension = extension;
		}

		/**
		 * Returns the extension, so logs and string concatenation show, for example, sdf.gz, while
		 * JPA still stores the constant name.
		 */
		@Override
		public String toString(){
			return extension;
		}
		
		/**
		 * Exact, case-sensitive match on the extension. Unknown or null text returns null instead
		 * of throwing, so callers must check the result.
		 */
		public static ConfGenInputType fromString(String text) {
		    for (ConfGenInputType inputType : ConfGenInputType.values()) {
		        if (inputType.extension.equals(text)) {
		            return inputType;
		        }
		    }
		    return null;
		}
		
		/**
		 * Returns the first constant, in declaration order, whose extension ends the name. No dot
		 * is needed and case matters, so X.SDF gives null and a null name throws
		 * NullPointerException. For data.sdf.gz the checks for sdf, sd, sdf.zip and sd.zip fail
		 * and SDF_GZ matches. An extension that is a suffix of another must come after it, or it
		 * would match first.
		 */
		public static ConfGenInputType fromFileName(String text) {
		    for (ConfGenInputType inputType: ConfGenInputType.values()) {
		        if (text.endsWith(inputType.extension)) {
		            return inputType;
		        }
		    }
		    return null;
		}

	}

	public enum ConfgenType {
		CUSTOM ("custom"), 
		ICON_BEST ( "icon-best"), 
		ICON_FAST ( "icon-fast"),
		IMPORT ( "import");
		
		private final String typeString;

		private ConfgenType(String typeString) {
			this.typeString = typeString;
		}

		@Override
		public String toString(){
			return typeString;
		}
		
		/**
		 * Matches the lowercase form exactly, so icon-fast gives ICON_FAST. Anything else returns
		 * null, including null itself and the constant name ICON_FAST.
		 */
		public static ConfgenType fromString(String text) {
		    for (ConfgenType type : ConfgenType.values()) {
		        if (type.typeString.equals(text)) {
		            return type;
		        }
		    }
		    return null;
		}
			

	}
	
	public ConfGenStatistics getConfGenStatistics() {
		return confGenStatistics;
	}
	
	public ConfgenType getConfgenType() {
		return confgenType;
	}

	public double getEnergyWindow() {
		return energyWindow;
	}

	public int getMaxConfs() {
		return maxConfs;
	}

	public ConfGenInputType getInputType() {
		return inputType;
	}

	public void setInputType(ConfGenInputType inputType) {
		this.inputType = inputType;
	}

	public int getMaxFragmentBuildTime() {
		return maxFragmentBuildTime;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public String getOutputDatabaseName() {
		return outputDatabaseName;
	}

	public int getProgressPercent() {
		return progressPercent;
	}

	public double getRmsThreshold() {
		return rmsThreshold;
	}

	public int getTimeout() {
		return timeout;
	}
	
	public boolean isAllowDuplicates() {
		return allowDuplicates;
	}

	public boolean isEnumNitrogen() {
		return enumNitrogen;
	}

	public boolean isEnumRing() {
		return enumRing;
	}

	public boolean isGenerateCoords() {
		return generateCoords;
	}

	public boolean isIncludeInput() {
		return includeInput;
	}

	public boolean isSkipIf3DCoordsExist() {
		return skipIf3DCoordsExist;
	}

	public boolean isTorsionDrive() {
		return torsionDrive;
	}

	public void setAllowDuplicates(boolean allowDuplicates) {
		this.allowDuplicates = allowDuplicates;
	}

	public void setConfGenStatistics(ConfGenStatistics confGenStatistics) {
		this.confGenStatistics = confGenStatistics;
	}

	public void setConfgenType(ConfgenType confgenType) {
		this.confgenType = confgenType;
	}

	public void setEnergyWindow(double energyWindow) {
		this.energyWindow = energyWindow;
	}

	public void setEnumNitrogen(boolean enumNitrogen) {
		this.enumNitrogen = enumNitrogen;
	}

	public void setEnumRing(boolean enumRing) {
		this.enumRing = enumRing;
	}

	public void setGenerateCoords(boolean generateCoords) {
		this.generateCoords = generateCoords;
	}

	public void setIncludeInput(boolean includeInput) {
		this.includeInput = includeInput;
	}

	public void setMaxConfs(int maxConfs) {
		this.maxConfs = maxConfs;
	}

	public void setMaxFragmentBuildTime(int maxFragmentBuildTime) {
		this.maxFragmentBuildTime = maxFragmentBuildTime;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public void setOutputDatabaseName(String outputDatabaseName) {
		this.outputDatabaseName = outputDatabaseName;
	}

	public void setProgressPercent(int progressPercent) {
		this.progressPercent = progressPercent;
	}

	public void setRmsThreshold(double rmsThreshold) {
		this.rmsThreshold = rmsThreshold;
	}

	public void setSkipIf3DCoordsExist(boolean skip3DCoordsExist) {
		this.skipIf3DCoordsExist = skip3DCoordsExist;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setTorsionDrive(boolean torsionDrive) {
		this.torsionDrive = torsionDrive;
	}

	public String getNameProperty() {
		return nameProperty;
	}

	public void setNameProperty(String nameProperty) {
		this.nameProperty = nameProperty;
	}

	public String getInputPath() {
		return inputPath;
	}

	public void setInputPath(String inputPath) {
		this.inputPath = inputPath;
	}

}
