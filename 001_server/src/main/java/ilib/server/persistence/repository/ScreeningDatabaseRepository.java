/*
 * Finds a screening library by absolute path or by hash; each derived query gives one entity, or
 * null when none matches.
 */
package ilib.server.persistence.repository;

import ilib.server.persistence.entity.ScreeningDatabase;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ScreeningDatabaseRepository extends JpaRepository<ScreeningDatabase, Long> {

	ScreeningDatabase findByAbsolutePath(String absolutePath);

	ScreeningDatabase findByHash(String hash);
}
