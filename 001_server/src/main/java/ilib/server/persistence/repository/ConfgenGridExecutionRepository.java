/*
 * Finds a conformer generation sub-job by the scheduler's numeric id, or null when none has it.
 */
package ilib.server.persistence.repository;

import ilib.server.persistence.entity.ConfGenGridExecution;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfgenGridExecutionRepository extends JpaRepository<ConfGenGridExecution, Long> {

	ConfGenGridExecution findOneBySchedulerId(Long schedulerId);
}
