/*
 * Composite key joining a screening job to one database it screens. Equality and hashing use only
 * the two entities' ids, so keys built from different instances of the same rows match, and a null
 * entity counts as a null id.
 */
package ilib.server.persistence.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

/**
 * Key of a ScreeningJobDatabaseUsage: the job and the database it screens.
 */
@Embeddable
public class ScreeningJobDatabaseUsageId implements Serializable {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	private ScreeningDatabase database;

	@ManyToOne
	private ScreeningJob job;

	public ScreeningJobDatabaseUsageId() {
	}

	public ScreeningJobDatabaseUsageId(ScreeningDatabase database, ScreeningJob job) {
		this.database = database;
		this.job = job;
	}

	public ScreeningDatabase getScreeningDatabase() {
		return database;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ScreeningJobDatabaseUsageId)) {
			return false;
		}
		ScreeningJobDatabaseUsageId other = (ScreeningJobDatabaseUsageId) obj;
		// Compares database ids, then job ids, with Objects.equals, so two keys both lacking a job
		// are equal when their database ids match. hashCode hashes the same two ids, which keeps
		// the two methods consistent.
		return Objects.equals(database == null ? null : database.getId(),
				other.database == null ? null : other.database.getId())
				&& Objects.equals(job == null ? null : job.getId(), other.job == null ? null : other.job.getId());
	}

	@Override
	public int hashCode() {
		return Objects.hash(database == null ? null : database.getId(), job == null ? null : job.getId());
	}

	@Override
	public String toString() {
		return "ScreeningJobDatabaseUsageId [database=" + (database == null ? null : database.getId()) + ", job="
				+ (job == null ? null : job.getId()) + "]";
	}
}
