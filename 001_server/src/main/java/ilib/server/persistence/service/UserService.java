/*
 * Gives logged access to user records by numeric id or by name, plus listing, saving and deleting.
 * Each method calls the repository once and rethrows any DataAccessException as Hibernate's
 * ServiceException after logging it with the cause. Lookups by id or name and deletes reject a
 * null argument before touching the database. A lookup that finds nothing returns null rather than
 * throwing.
 */
package ilib.server.persistence.service;

import ilib.server.persistence.entity.User;
import ilib.server.persistence.repository.UserRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.service.spi.ServiceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

/**
 * Service handling user persistence.
 * <p>
 */
@Service
@Qualifier("UserService")
public class UserService {

	private static final Logger log = LogManager.getLogger(UserService.class);

	/**
	 * The only collaborator, injected once through the constructor.
	 */
	private final UserRepository repository;

	@Autowired
	public UserService(final UserRepository repository) {
		this.repository = repository;
	}

	public void deleteUser(Long id) throws ServiceException {
		log.debug("deleteUser() called in userservice: ID = " + id);
		if (id == null) {
			throw new IllegalArgumentException("id");
		}
		try {
			repository.delete(id);
		} catch (DataAccessException ex) {
			log.error("error deleting user with id: " + id, ex);
			throw new ServiceException("An unexpected error occurred deleting user with id: " + id, ex);
		}
	}

	public List<User> findAll() throws ServiceException {
		log.trace("findAll() called in userservice.");
		List<User> users;
		try {
			users = repository.findAll();
		} catch (DataAccessException ex) {
			log.error("error while retrieving users", ex);
			throw new ServiceException("An unexpected error occurred while retrieving all users.", ex);
		}
		// Every user's toString is joined into this message on each call, before the logger checks
		// its level.
		log.debug("users retrieved: " + users.stream().map(Object::toString).collect(Collectors.joining(", ")));
		return users;
	}

	public User findByName(String name) throws ServiceException {
		log.debug("findByName() called in userservice: name = " + name);
		// A null name is refused with IllegalArgumentException, so the repository never gets a
		// null query parameter.
		if (name == null) {
			throw new IllegalArgumentException("name");
		}
		User user;
		try {
			// The repository returns one User for the name; when none matches, null flows to the
			// branch below.
			user = repository.findByName(name);
		} catch (DataAccessException ex) {
			log.error("error retrieving user with name " + name, ex);
			throw new ServiceException("An unexpected error occurred retrieving user with id '" + name + "'.", ex);
		}
		// For a name with no stored user, the debug log notes the miss and the caller receives
		// null.
		if (user != null) {
			log.debug("user retrieved: " + user);
		} else {
			log.debug("No user with name '" + name + "' found!");
		}
		return user;
	}

	public User findByID(Long id) throws ServiceException {
		log.debug("findByID() called in userservice: id = " + id);
		if (id == null) {
			throw new IllegalArgumentException("id");
		}
		User user;
		try {
			// A primary-key lookup; a missing id yields null, which is logged and returned
			// unchanged.
			user = repository.findOne(id);
		} catch (DataAccessException ex) {
			log.error("error retrieving user with id " + id, ex);
			throw new ServiceException("An unexpected error occurred retrieving user with id '" + id + "'.", ex);
		}
		if (user != null) {
			log.debug("user retrieved: " + user);
		} else {
			log.debug("No user with id '" + id + "' found!");
		}
		return user;
	}

	public User saveUser(User user) throws ServiceException {
		log.debug("saveUser() called in userservice: User = " + user);
		User saved;
		try {
			// The argument is not null-checked before the call. The returned User is the instance
			// to keep using after a save.
			saved = repository.save(user);
		} catch (DataAccessException ex) {
			log.error("error saving user " + user, ex);
			throw new ServiceException("An unexpected error occurred saving user " + user, ex);
		}
		log.debug("User saved: " + saved);
		return saved;
	}

}
