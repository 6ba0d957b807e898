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
		// The ":flag" after the library path is left out (a flag such as "n/a" holds a "/").
		// Characters other than letters, digits, "_" and "-" become "-", then the first index is
		// appended. For example, "/libs/lib.v2.ldb:n/a" at index 1 gives "lib-v2-ldb1".
		return new File(databasePath.split(":")[0]).getName().replaceAll("[^a-zA-Z0-9_-]", "-")+getFirstIndex();
	}
	
	public void setDatabasePath(String databasePath) {
		this.databasePath = databasePath;
	}
}
