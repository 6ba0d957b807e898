/*
 * Wraps the screening-job repository with logged lookups by primary key, by owning user's id or
 * name, and by user name combined with a database and/or pharmacophore name. It also offers the
 * repository's running-jobs and jobs-to-move queries, plus save and delete. Each method calls the
 * repository once and rethrows any DataAccessException as Hibernate's ServiceException after
 * logging it with the cause. Only the key-based delete and findByID reject a null argument; the
 * query methods pass their arguments on unchecked. The injected repository is the only state.
 */
package ilib.server.persistence.service;

import ilib.server.persistence.entity.ScreeningJob;
import ilib.server.persistence.repository.ScreeningJobRepository;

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
 * Service handling screeningJob persistence.
 * <p>
 */
@Service
@Qualifier("ScreeningJobService")
public class ScreeningJobService {

	private static final Logger log = LogManager.getLogger(ScreeningJobService.class);

	/**
	 * Set in the constructor and used by every method; the class keeps no other state.
	 */
	private final ScreeningJobRepository repository;

	@Autowired
	public ScreeningJobService(final ScreeningJobRepository repository) {
		this.repository = repository;
	}

	public void deleteScreeningJob(Long id) throws ServiceException {
		log.debug("deleteScreeningJob() called in screeningJobservice: ID = " + id);
		// Rejecting null here keeps a missing id from reaching the repository, where it would
		// surface as a different failure.
		if (id == null) {
			throw new IllegalArgumentException("id");
		}
		try {
			repository.delete(id);
		} catch (DataAccessException ex) {
			log.error("error deleting screeningJob with id: " + id, ex);
			throw new ServiceException("An unexpected error occurred deleting screeningJob with id: " + id, ex);
		}
	}

	public List<ScreeningJob> findAll() throws ServiceException {
		log.trace("findAll() called in screeningJobservice.");
		List<ScreeningJob> screeningJobs;
		try {
			screeningJobs = repository.findAll();
		} catch (DataAccessException ex) {
			log.error("error while retrieving screeningJobs", ex);
			throw new ServiceException("An unexpected error occurred while retrieving all screeningJobs.", ex);
		}
		// The whole list is rendered into one string before log.debug runs, so large result sets
		// cost a toString per job on each call.
		log.debug("screeningJobs retrieved: " + screeningJobs.stream().map(Object::toString).collect(Collectors.joining(", ")));
		return screeningJobs;
	}

	public ScreeningJob findByID(Long id) throws ServiceException {
		log.debug("findByID() called in screeningJobservice: id = " + id);
		if (id == null) {
			throw new IllegalArgumentException("id");
		}
		ScreeningJob screeningJob;
		try {
			// A primary-key lookup; a missing job comes back as null and is returned as is after
			// the debug note below.
			screeningJob = repository.findOne(id);
		} catch (DataAccessException ex) {
			log.error("error retrieving screeningJob with id " + id, ex);
			throw new ServiceException("An unexpected error occurred retrieving screeningJob with id '" + id + "'.", ex);
		}
		if (screeningJob != null) {
			log.debug("screeningJob retrieved: " + screeningJob);
		} else {
			log.debug("No screeningJob with id '" + id + "' found!");
		}
		return screeningJob;
	}

    /**
     * In Spring Data derived queries, the underscore in User_Name tells the repository to navigate
     * into the job's user association and match its name property.
     */
    public List<ScreeningJob> findByUser_NameAndDatabase(String userName, String databaseName) {
        log.debug("findByUser_NameAndDatabase() called in screeningJobservice.");
        List<ScreeningJob> screeningJobs;
        try {
            screeningJobs = repository.findByUser_NameAndDatabase(userName, databaseName);
        } catch (DataAccessException ex) {
            log.error("error while retrieving screeningJobs", ex);
            // This method declares no throws clause, which compiles because ServiceException is
            // unchecked; callers get the same exception as from the methods that do declare it.
            throw new ServiceException("An unexpected error occurred while retrieving screeningJobs by username and database.", ex);
        }
        log.debug("screeningJobs retrieved: " + screeningJobs.stream().map(Object::toString).collect(Collectors.joining(", ")));
        return screeningJobs;
    }

    /**
     * Narrows the user-and-database query by a pharmacophore name as well; all three strings go to
     * the repository as given.
     */
    public List<ScreeningJob> findByUser_NameAndDatabaseAndPharmacophore(String userName, String databaseName, String pharmacophoreName) {
		log.debug("findByUser_NameAndDatabaseAndPharmacophore() called in screeningJobservice.");
		List<ScreeningJob> screeningJobs;
		try {
			screeningJobs = repository.findByUser_NameAndDatabaseAndPharmacophore(userName, databaseName, pharmacophoreName);
		} catch (DataAccessException ex) {
			log.error("error while retrieving screeningJobs", ex);
			throw new ServiceException("An unexpected error occurred while retrieving screeningJobs by username and database and pharmacophore.", ex);
		}
		log.debug("screeningJobs retrieved: " + screeningJobs.stream().map(Object::toString).collect(Collectors.joining(", ")));
		return screeningJobs;
	}

	/**
	 * Filters on user name and pharmacophore name without a database constraint.
	 */
	public List<ScreeningJob> findByUser_NameAndPharmacophore(String username, String pharmacophoreName) throws ServiceException {
		log.debug("findByUser_NameAndPharmacophore() called in screeningJobservice.");
		List<ScreeningJob> screeningJobs;
		try {
			screeningJobs = repository.findByUser_NameAndPharmacophore(username, pharmacophoreName);
		} catch (DataAccessException ex) {
			log.error("error while retrieving screeningJobs", ex);
			throw new ServiceException("An unexpected error occurred while retrieving screeningJobs by username.", ex);
		}
		log.debug("screeningJobs retrieved: " + screeningJobs.stream().map(Object::toString).collect(Collectors.joining(", ")));
		return screeningJobs;
	}

	public List<ScreeningJob> findByUserId(Long userId) throws ServiceException {
		log.debug("findByUserId() called in screeningJobservice.");
		List<ScreeningJob> screeningJobs;
		try {
			// User_Id navigates into the job's user association and matches on its id, so no User
			// entity needs to be loaded first.
			screeningJobs = repository.findByUser_Id(userId);
		} catch (DataAccessException ex) {
			log.error("error while retrieving screeningJobs", ex);
			throw new ServiceException("An unexpected error occurred while retrieving screeningJobs by user ID.", ex);
		}
		log.debug("screeningJobs retrieved: " + screeningJobs.stream().map(Object::toString).collect(Collectors.joining(", ")));
		return screeningJobs;
	}

	public List<ScreeningJob> findByUserName(String username) throws ServiceException {
		log.trace("findByUserId() called in screeningJobservice.");
		List<ScreeningJob> screeningJobs;
		try {
			// Matches on the associated user's name. A name with no jobs comes back as the
			// repository's result, not as an error.
			screeningJobs = repository.findByUser_Name(username);
		} catch (DataAccessException ex) {
			log.error("error while retrieving screeningJobs", ex);
			throw new ServiceException("An unexpected error occurred while retrieving screeningJobs by username.", ex);
		}
		log.debug("screeningJobs retrieved: " + screeningJobs.stream().map(Object::toString).collect(Collectors.joining(", ")));
		return screeningJobs;
	}

	public ScreeningJob saveScreeningJob(ScreeningJob screeningJob) throws ServiceException {
		log.debug("saveScreeningJob() called in screeningJobservice: ScreeningJob = " + screeningJob);
		ScreeningJob saved;
		try {
			// Callers should keep the returned instance, since Spring Data's save may return an
			// object other than the argument.
			saved = repository.save(screeningJob);
		} catch (DataAccessException ex) {
			log.error("error saving screeningJob " + screeningJob, ex);
			throw new ServiceException("An unexpected error occurred saving screeningJob " + screeningJob, ex);
		}
		log.debug("ScreeningJob saved: " + saved);
		return saved;
	}

	public List<ScreeningJob> findRunningJobs() throws ServiceException {
		log.trace("findRunningJobs() called in screeningJobservice.");
		List<ScreeningJob> screeningJobs;
		try {
			// Which jobs count as running is decided entirely by the repository query; this method
			// only logs the result and translates errors.
			screeningJobs = repository.findRunningJobs();
		} catch (DataAccessException ex) {
			log.error("error while retrieving screeningJobs", ex);
			throw new ServiceException("An unexpected error occurred while retrieving running screeningJobs.", ex);
		}
		log.debug("screeningJobs retrieved: " + screeningJobs.stream().map(Object::toString).collect(Collectors.joining(", ")));
		return screeningJobs;
	}

	public List<ScreeningJob> findJobsToMove() throws ServiceException {
		log.trace("findCancelledAndFinishedJobs() called in screeningJobservice.");
		List<ScreeningJob> screeningJobs;
		try {
			// The selection rule lives in the repository query. The log and error texts here
			// describe the result as cancelled and finished jobs.
			screeningJobs = repository.findJobsToMove();
		} catch (DataAccessException ex) {
			log.error("error while retrieving screeningJobs", ex);
			throw new ServiceException("An unexpected error occurred while retrieving cancelled and finished screeningJobs.", ex);
		}
		log.debug("screeningJobs retrieved: " + screeningJobs.stream().map(Object::toString).collect(Collectors.joining(", ")));
		return screeningJobs;
	}

}
