package ilib.server.persistence.entity;

import java.io.File;

import javax.persistence.Entity;

@Entity
public class ScreeningGridExecution extends GridExecution {

	private String databasePath;
	
	public ScreeningGridExecution() {
		
	}
	
	public ScreeningGridExecution(String databasePath, int firstDbIndex, int lastDbIndex, Long jobID) {
		super(firstDbIndex, lastDbIndex);	
		this.databasePath = databasePath;
	}
	
	public String getDatabasePath() {
		return databasePath;
	}
	
	@Override
	public String getFileIdentifier(){
		// Characters other than letters, digits, "_" and "-" become "-", then the first index is
		// appended. For example, "lib.v2.sdf" at index 0 gives "lib-v2-sdf0".
		return new File(databasePath).getName().replaceAll("[^a-zA-Z0-9_-]", "-")+getFirstIndex();
	}
	
	public void setDatabasePath(String databasePath) {
		this.databasePath = databasePath;
	}
}
