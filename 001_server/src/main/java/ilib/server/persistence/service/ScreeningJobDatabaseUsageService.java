/*
 * Gives logged, exception-translating access to the records that pair screening jobs with
 * databases, which are keyed by a composite ScreeningJobDatabaseUsageId rather than a number. Each
 * method calls the repository once and turns a DataAccessException into Hibernate's
 * ServiceException after logging it. The delete and the lookup reject a null key up front. Save
 * and findAll pass straight through.
 */
package ilib.server.persistence.service;

import ilib.server.persistence.entity.ScreeningJobDatabaseUsage;
import ilib.server.persistence.entity.ScreeningJobDatabaseUsageId;
import ilib.server.persistence.repository.ScreeningJobDatabaseUsageRepository;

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
 * Service handling screeningJobDatabaseUsage persistence.
 * <p>
 */
@Service
@Qualifier("ScreeningJobDatabaseUsageService")
public class ScreeningJobDatabaseUsageService {

	private static final Logger log = LogManager.getLogger(ScreeningJobDatabaseUsageService.class);

	/**
	 * The only collaborator, injected once and shared by all methods.
	 */
	private final ScreeningJobDatabaseUsageRepository repository;

	@Autowired
	public ScreeningJobDatabaseUsageService(final ScreeningJobDatabaseUsageRepository repository) {
		this.repository = repository;
	}

	public void deleteScreeningJobDatabaseUsage(ScreeningJobDatabaseUsageId id) throws ServiceException {
		log.debug("deleteScreeningJobDatabaseUsage() called in screeningJobDatabaseUsageservice: ID = " + id);
		// The composite key must be present; a null key fails fast with IllegalArgumentException
		// before any database access.
		if (id == null) {
			throw new IllegalArgumentException("id");
		}
		try {
			// Deletion goes by the whole composite key, so the caller has to build a key object
			// that matches the stored row.
			repository.delete(id);
		} catch (DataAccessException ex) {
			log.error("error deleting screeningJobDatabaseUsage with id: " + id, ex);
			throw new ServiceException("An unexpected error occurred deleting screeningJobDatabaseUsage with id: " + id, ex);
		}
	}

	public List<ScreeningJobDatabaseUsage> findAll() throws ServiceException {
		// Entry is logged at trace, while the result list below is logged at debug, so the two can
		// show up separately depending on the configured level.
		log.trace("findAll() called in screeningJobDatabaseUsageservice.");
		List<ScreeningJobDatabaseUsage> screeningJobDatabaseUsages;
		try {
			screeningJobDatabaseUsages = repository.findAll();
		} catch (DataAccessException ex) {
			log.error("error while retrieving screeningJobDatabaseUsages", ex);
			throw new ServiceException("An unexpected error occurred while retrieving all screeningJobDatabaseUsages.", ex);
		}
		// Every element's toString is evaluated to build this message on each call, whatever the
		// log level.
		log.debug("screeningJobDatabaseUsages retrieved: " + screeningJobDatabaseUsages.stream().map(Object::toString).collect(Collectors.joining(", ")));
		return screeningJobDatabaseUsages;
	}

	public ScreeningJobDatabaseUsage findByID(ScreeningJobDatabaseUsageId id) throws ServiceException {
		log.debug("findByID() called in screeningJobDatabaseUsageservice: id = " + id);
		if (id == null) {
			throw new IllegalArgumentException("id");
		}
		ScreeningJobDatabaseUsage screeningJobDatabaseUsage;
		try {
			// Looks up by the full composite key; a missing row comes back as null and is passed
			// on to the caller unchanged.
			screeningJobDatabaseUsage = repository.findOne(id);
		} catch (DataAccessException ex) {
			log.error("error retrieving screeningJobDatabaseUsage with id " + id, ex);
			throw new ServiceException("An unexpected error occurred retrieving screeningJobDatabaseUsage with id '" + id + "'.", ex);
		}
		// For a key with no stored row, the "No screeningJobDatabaseUsage ... found!" debug line
		// is written and null is returned, not an exception.
		if (screeningJobDatabaseUsage != null) {
			log.debug("screeningJobDatabaseUsage retrieved: " + screeningJobDatabaseUsage);
		} else {
			log.debug("No screeningJobDatabaseUsage with id '" + id + "' found!");
		}
		return screeningJobDatabaseUsage;
	}

	/**
	 * The argument is not null-checked here. The returned instance is the one to keep, since
	 * Spring Data's save may hand back an object other than the one passed in.
	 */
	public ScreeningJobDatabaseUsage saveScreeningJobDatabaseUsage(ScreeningJobDatabaseUsage screeningJobDatabaseUsage) throws ServiceException {
		log.debug("saveScreeningJobDatabaseUsage() called in screeningJobDatabaseUsageservice: ScreeningJobDatabaseUsage = " + screeningJobDatabaseUsage);
		ScreeningJobDatabaseUsage saved;
		try {
			saved = repository.save(screeningJobDatabaseUsage);
		} catch (DataAccessException ex) {
			log.error("error saving screeningJobDatabaseUsage " + screeningJobDatabaseUsage, ex);
			throw new ServiceException("An unexpected error occurred saving screeningJobDatabaseUsage " + screeningJobDatabaseUsage, ex);
		}
		log.debug("ScreeningJobDatabaseUsage saved: " + saved);
		return saved;
	}

}
