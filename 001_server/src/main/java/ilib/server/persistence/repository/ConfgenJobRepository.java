/*
 * Spring Data queries for conformer generation jobs, derived from the method names. The default
 * methods fix the states: running means RUNNING_OR_PENDING only, and jobs to move need one of the
 * three FINISHED states, so a POST_PROCESSING job is in neither list.
 */
package ilib.server.persistence.repository;

import ilib.server.persistence.entity.ConfgenJob;
import ilib.server.persistence.entity.JobStatus;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfgenJobRepository extends JpaRepository<ConfgenJob, Long> {

	List<ConfgenJob> findByUser_Id(Long userId);

	List<ConfgenJob> findByUser_Name(String userName);

	List<ConfgenJob> findByJobStatus(JobStatus jobStatus);

	List<ConfgenJob> findByDirectoryMovedFalseAndJobStatusIn(Collection<JobStatus> jobStatuses);

	default List<ConfgenJob> findRunningJobs() {
		return findByJobStatus(JobStatus.RUNNING_OR_PENDING);
	}

	/**
	 * Ended jobs whose folder has not been moved yet.
	 */
	default List<ConfgenJob> findJobsToMove() {
		return findByDirectoryMovedFalseAndJobStatusIn(
				Arrays.asList(JobStatus.FINISHED_SUCCESS, JobStatus.FINISHED_ERROR, JobStatus.FINISHED_CANCELED));
	}
}
