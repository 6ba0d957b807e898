/*
 * Join entity recording that a screening job used a screening database, keyed by an embedded
 * composite id that holds both, together with the flag applied to that use.
 */
package ilib.server.persistence.entity;

import javax.persistence.AssociationOverride;
import javax.persistence.AssociationOverrides;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;

@Entity
@AssociationOverrides({
// Renames the key's join columns to JOB_ID and DATABASE_ID, the primary-key column names of Job
// and ScreeningDatabase.
@AssociationOverride(name = "pk.job",      		      joinColumns = @JoinColumn(name = "JOB_ID")),
@AssociationOverride(name = "pk.database",		   joinColumns =  @JoinColumn(name = "DATABASE_ID")) 
})	
public class ScreeningJobDatabaseUsage {
	
	private String flag;

	// Starts as an empty id so that getPk on a new instance is not null; the two-argument
	// constructor or setPk replaces it.
	@EmbeddedId
	private ScreeningJobDatabaseUsageId pk = new ScreeningJobDatabaseUsageId();
	
	public ScreeningJobDatabaseUsage() {
	}

	public ScreeningJobDatabaseUsage(String flag, ScreeningJobDatabaseUsageId screeningJobDatabaseUsageId) {
		this.flag = flag;
		this.pk = screeningJobDatabaseUsageId;
	}

	public String getFlag() {
		return flag;
	}

	
	public ScreeningJobDatabaseUsageId getPk() {
		return pk;
	}

	public void setFlag(String flag){
		this.flag = flag;
	}
	
	public void setPk(ScreeningJobDatabaseUsageId screeningJobDatabaseUsageId) {
		this.pk = screeningJobDatabaseUsageId;
	}
	
	@Override
	public String toString() {
		return "ScreeningJobDatabaseUsage [screeningJobDatabaseUsageId=" + pk + ", flag=" + flag + "]";
	}

}
