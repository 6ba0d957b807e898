/*
 * Spring Data CRUD access to conformer generation statistics, keyed by a Long id.
 */
package ilib.server.persistence.repository;

import ilib.server.persistence.entity.ConfGenStatistics;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfGenStatisticsRepository extends JpaRepository<ConfGenStatistics, Long> {
}
