/*
 * CRUD access to job-to-library usage rows, keyed by the embedded key that pairs one job with one
 * database.
 */
package ilib.server.persistence.repository;

import ilib.server.persistence.entity.ScreeningJobDatabaseUsage;
import ilib.server.persistence.entity.ScreeningJobDatabaseUsageId;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ScreeningJobDatabaseUsageRepository extends JpaRepository<ScreeningJobDatabaseUsage, ScreeningJobDatabaseUsageId> {
}
