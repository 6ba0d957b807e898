/*
 * Wraps the Spring Data repository for screening grid execution records behind lookups, a delete
 * and a save, logging each call. Every method takes the same path: check the key where one is
 * given, call the repository once, then log any Spring DataAccessException at error level and
 * rethrow it as Hibernate's ServiceException with the original as cause. The only state is the
 * injected repository, so calls need no particular order.
 */
package ilib.server.persistence.service;

import ilib.server.persistence.entity.ScreeningGridExecution;
import ilib.server.persistence.repository.ScreeningGridExecutionRepository;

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
 * Service handling screeningGridExecution persistence.
 * <p>
 */
@Service
@Qualifier("ScreeningGridExecutionService")
public class ScreeningGridExecutionService {

	private static final Logger log = LogManager.getLogger(ScreeningGridExecutionService.class);

	/**
	 * Set once through the constructor and never reassigned; every method delegates to it.
	 */
	private final ScreeningGridExecutionRepository repository;

	/**
	 * Spring supplies the repository through constructor injection, and the class-level qualifier
	 * gives this bean the name that injection points can ask for.
	 */
	@Autowired
	public ScreeningGridExecutionService(final ScreeningGridExecutionRepository repository) {
		this.repository = repository;
	}

	public void deleteScreeningGridExecution(Long id) throws ServiceException {
		log.debug("deleteScreeningGridExecution() called in screeningGridExecutionservice: ID = " + id);
		// A null key is rejected before the repository is reached, so callers get
		// IllegalArgumentException rather than a wrapped data-access error.
		if (id == null) {
			throw new IllegalArgumentException("id");
		}
		try {
			repository.delete(id);
		} catch (DataAccessException ex) {
			// Logging and then rethrowing with the cause keeps the DataAccessException stack trace
			// both in the log and inside the ServiceException.
			log.error("error deleting screeningGridExecution with id: " + id, ex);
			throw new ServiceException("An unexpected error occurred deleting screeningGridExecution with id: " + id, ex);
		}
	}

	public List<ScreeningGridExecution> findAll() throws ServiceException {
		log.debug("findAll() called in screeningGridExecutionservice.");
		List<ScreeningGridExecution> screeningGridExecutions;
		try {
			screeningGridExecutions = repository.findAll();
		} catch (DataAccessException ex) {
			log.error("error while retrieving screeningGridExecutions", ex);
			throw new ServiceException("An unexpected error occurred while retrieving all screeningGridExecutions.", ex);
		}
		// The joined string is built before log.debug is called, so each element's toString runs
		// on every call whatever the active log level.
		log.debug("screeningGridExecutions retrieved: " + screeningGridExecutions.stream().map(Object::toString).collect(Collectors.joining(", ")));
		return screeningGridExecutions;
	}

	/**
	 * Matches on the scheduler's id rather than the record's own key, and the repository method
	 * returns a single entity rather than a list.
	 */
	public ScreeningGridExecution findBySchedulerID(Long id) throws ServiceException {
		log.debug("findBySchedulerID() called in screeningGridExecutionservice: id = " + id);
		if (id == null) {
			throw new IllegalArgumentException("id");
		}
		ScreeningGridExecution screeningGridExecution;
		try {
			screeningGridExecution = repository.findOneBySchedulerId(id);
		} catch (DataAccessException ex) {
			log.error("error retrieving screeningGridExecution with scheduler id " + id, ex);
			throw new ServiceException("An unexpected error occurred retrieving screeningGridExecution with id '" + id + "'.", ex);
		}
		// Absence is not an error: for scheduler id 7 with no match, the log reads "No
		// screeningGridExecution with scheduler id '7' found!" and null is returned, so callers
		// must null-check.
		if (screeningGridExecution != null) {
			log.debug("screeningGridExecution retrieved: " + screeningGridExecution);
		} else {
			log.debug("No screeningGridExecution with scheduler id '" + id + "' found!");
		}
		return screeningGridExecution;
	}

	public ScreeningGridExecution findByID(Long id) throws ServiceException {
		log.debug("findByID() called in screeningGridExecutionservice: id = " + id);
		if (id == null) {
			throw new IllegalArgumentException("id");
		}
		ScreeningGridExecution screeningGridExecution;
		try {
			// A primary-key lookup; the null branch below is how a missing row reaches the caller.
			screeningGridExecution = repository.findOne(id);
		} catch (DataAccessException ex) {
			log.error("error retrieving screeningGridExecution with id " + id, ex);
			throw new ServiceException("An unexpected error occurred retrieving screeningGridExecution with id '" + id + "'.", ex);
		}
		if (screeningGridExecution != null) {
			log.debug("screeningGridExecution retrieved: " + screeningGridExecution);
		} else {
			log.debug("No screeningGridExecution with id '" + id + "' found!");
		}
		return screeningGridExecution;
	}

	/**
	 * No null check here; callers should keep the returned instance, since Spring Data's save may
	 * return an object other than the argument.
	 */
	public ScreeningGridExecution saveScreeningGridExecution(ScreeningGridExecution screeningGridExecution) throws ServiceException {
		log.debug("saveScreeningGridExecution() called in screeningGridExecutionservice: ScreeningGridExecution = " + screeningGridExecution);
		ScreeningGridExecution saved;
		try {
			saved = repository.save(screeningGridExecution);
		} catch (DataAccessException ex) {
			log.error("error saving screeningGridExecution " + screeningGridExecution, ex);
			throw new ServiceException("An unexpected error occurred saving screeningGridExecution " + screeningGridExecution, ex);
		}
		log.debug("ScreeningGridExecution saved: " + saved);
		return saved;
	}

}
