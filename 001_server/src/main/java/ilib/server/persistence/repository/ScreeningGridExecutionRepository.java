/*
 * Finds a screening sub-job by the id the scheduler gave it, or null when none has it.
 */
package ilib.server.persistence.repository;

import ilib.server.persistence.entity.ScreeningGridExecution;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ScreeningGridExecutionRepository extends JpaRepository<ScreeningGridExecution, Long> {

	ScreeningGridExecution findOneBySchedulerId(Long schedulerId);
}
