/*
 * Queries screening jobs by user, library name, pharmacophore name and state, most derived from
 * method names and three written in JPQL. The default methods fix the states, so POST_PROCESSING
 * jobs are neither running nor ready to move.
 */
package ilib.server.persistence.repository;

import ilib.server.persistence.entity.JobStatus;
import ilib.server.persistence.entity.ScreeningJob;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ScreeningJobRepository extends JpaRepository<ScreeningJob, Long> {

	List<ScreeningJob> findByUser_Id(Long userId);

	List<ScreeningJob> findByUser_Name(String userName);

	/**
	 * The join gives one row for each matching usage row, so distinct keeps a job from being
	 * returned more than once.
	 */
	@Query("select distinct j from ScreeningJob j join j.screeningJobDatabaseUsages u "
			+ "where j.user.name = :userName and u.pk.database.name = :databaseName")
	List<ScreeningJob> findByUser_NameAndDatabase(@Param("userName") String userName,
			@Param("databaseName") String databaseName);

	@Query("select distinct j from ScreeningJob j join j.screeningJobDatabaseUsages u "
			+ "where j.user.name = :userName and u.pk.database.name = :databaseName "
			+ "and :pharmacophoreName member of j.pharmacophoreNames")
	List<ScreeningJob> findByUser_NameAndDatabaseAndPharmacophore(@Param("userName") String userName,
			@Param("databaseName") String databaseName, @Param("pharmacophoreName") String pharmacophoreName);

	/**
	 * Needs no join or distinct: member of tests the element collection of names without
	 * multiplying rows.
	 */
	@Query("select j from ScreeningJob j where j.user.name = :userName "
			+ "and :pharmacophoreName member of j.pharmacophoreNames")
	List<ScreeningJob> findByUser_NameAndPharmacophore(@Param("userName") String userName,
			@Param("pharmacophoreName") String pharmacophoreName);

	List<ScreeningJob> findByJobStatus(JobStatus jobStatus);

	/**
	 * Derived query: directoryMoved must be false, and the state must be one of the given
	 * collection.
	 */
	List<ScreeningJob> findByDirectoryMovedFalseAndJobStatusIn(Collection<JobStatus> jobStatuses);

	default List<ScreeningJob> findRunningJobs() {
		return findByJobStatus(JobStatus.RUNNING_OR_PENDING);
	}

	/**
	 * Ended jobs whose folder has not been moved yet.
	 */
	default List<ScreeningJob> findJobsToMove() {
		return findByDirectoryMovedFalseAndJobStatusIn(
				Arrays.asList(JobStatus.FINISHED_SUCCESS, JobStatus.FINISHED_ERROR, JobStatus.FINISHED_CANCELED));
	}
}
