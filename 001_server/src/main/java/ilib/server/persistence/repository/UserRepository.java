/*
 * Finds a user by unique name, or null when no user has that name.
 */
package ilib.server.persistence.repository;

import ilib.server.persistence.entity.User;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<User, Long> {

	User findByName(String name);
}
