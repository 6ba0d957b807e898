package ilib.server.persistence.service;

import ilib.server.persistence.entity.ConfgenJob;
import ilib.server.persistence.repository.ConfgenJobRepository;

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
 * Thin wrapper over ConfgenJobRepository. Each call is logged, and only DataAccessException is
 * turned into ServiceException; any other exception from the repository passes through unwrapped.
 * The qualifier string must match every injection point that names it.
 */
@Service
@Qualifier("ConfgenJobService")
public class ConfgenJobService {
	
    private static final Logger log = LogManager.getLogger(ConfgenJobService.class);

    
    /**
     * This only silences an IDE inspection about the repository bean and has no effect at runtime.
     */
    @SuppressWarnings("SpringJavaAutowiringInspection")
    private final ConfgenJobRepository repository;

    @Autowired
    public ConfgenJobService(ConfgenJobRepository repository){
        this.repository = repository;
    }

    /**
     * Deletes the ConfgenJob with the given id.
     * 
     * @param id The id of the confgenJob to delete.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public void deleteConfgenJob(Long id) throws ServiceException {
    	
        log.debug("deleteConfgenJob() called in confgenJobservice: ID = " + id);
        if (id == null) {
            // Thrown before the try block, so a null id surfaces as IllegalArgumentException,
            // never as ServiceException.
            throw new IllegalArgumentException("id");
        }
        try {
            repository.delete(id);
        } catch (DataAccessException ex) {
            log.error("error deleting confgenJob with id: " + id, ex);
            throw new ServiceException("An unexpected error occurred deleting confgenJob with id: " + id, ex);
        }
    }

    /**
     * Returns a list of all ConfgenJob.
     * 
     * @return A list of all ConfgenJob.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public List<ConfgenJob> findAll() throws ServiceException {
        log.trace("findAll() called in confgenJobservice.");
        List<ConfgenJob> confgenJobs;

        try {
        	confgenJobs = repository.findAll();
        } catch (DataAccessException ex) {
            log.error("error while retrieving confgenJobs", ex);
            throw new ServiceException("An unexpected error occurred while retrieving all confgenJobs.", ex);
        }

        // The joined string is built before log.debug is called, so every job's toString runs on
        // each call whatever the log level. The same holds for the other list lookups below.
        log.debug("confgenJobs retrieved: " + confgenJobs.stream().map(Object::toString).collect(Collectors.joining(", ")));
        return confgenJobs;
    }

    /**
     * Searches for a ConfgenJob by its id.
     * 
     * @param id The id of the wanted confgenJob.
     * @return Returns the ConfgenJob with the given id if there is one, null if there is none.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public ConfgenJob findByID(Long id) throws ServiceException {
    	
    	log.debug("findByID() called in confgenJobservice: id = " + id);

        if (id == null) {
            throw new IllegalArgumentException("id");
        }
        
        ConfgenJob confgenJob;
        try {
			confgenJob = repository.findOne(id);
		} catch (DataAccessException ex) {
            log.error("error retrieving confgenJob with id " + id, ex);
            throw new ServiceException("An unexpected error occurred retrieving confgenJob with id '" + id + "'.", ex);
        }

        // Not found gives null rather than an exception, so callers must check the result.
        if (confgenJob != null) {
            log.debug("confgenJob retrieved: " + confgenJob);
        } else {
            log.debug("No confgenJob with id '" + id + "' found!");
        }
        
        return confgenJob;
    }
    
    /**
     * Returns all ConfgenJobs of the user with the given id.
     * 
     * @param userId The id of the user.
     * @return A list of the user's ConfgenJobs.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public List<ConfgenJob> findByUserId(Long userId) throws ServiceException {
    	
        // Unlike findByID, userId is not null-checked, so a null value reaches the repository
        // unchanged.
        log.trace("findByUserId() called in confgenJobservice.");
        List<ConfgenJob> confgenJobs;

        try {
        	confgenJobs = repository.findByUser_Id(userId);
        } catch (DataAccessException ex) {
            log.error("error while retrieving confgenJobs", ex);
            throw new ServiceException("An unexpected error occurred while retrieving confgenJobs by user ID.", ex);
        }

        log.debug("confgenJobs retrieved: " + confgenJobs.stream().map(Object::toString).collect(Collectors.joining(", ")));
        return confgenJobs;
    }
    
    /**
     * Returns all ConfgenJobs of the user with the given name.
     * 
     * @param username The name of the user.
     * @return A list of the user's ConfgenJobs.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public List<ConfgenJob> findByUserName(String username) throws ServiceException {
    	
        // The username is neither null-checked nor altered here and is passed to the repository
        // exactly as given.
        log.trace("findByUserId() called in confgenJobservice.");
        List<ConfgenJob> confgenJobs;

        try {
        	confgenJobs = repository.findByUser_Name(username);
        } catch (DataAccessException ex) {
            log.error("error while retrieving confgenJobs", ex);
            throw new ServiceException("An unexpected error occurred while retrieving confgenJobs by username.", ex);
        }

        log.debug("confgenJobs retrieved: " + confgenJobs.stream().map(Object::toString).collect(Collectors.joining(", ")));
        return confgenJobs;
    }

    /**
     * Saves a ConfgenJob to the database. If its id is set, it is updated, else a new entity is created.
     * 
     * @param confgenJob The ConfgenJob to save.
     * @return Returns the saved ConfgenJob.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public ConfgenJob saveConfgenJob(ConfgenJob confgenJob) throws ServiceException {
    	
    	log.debug("saveConfgenJob() called in confgenJobservice: ConfgenJob = " + confgenJob);

        ConfgenJob saved;
        try {
        	// Unlike the id lookups, the argument is not null-checked and reaches the repository
        	// as given.
        	saved = repository.save(confgenJob);
        } catch (DataAccessException ex) {
            log.error("error saving confgenJob " + confgenJob, ex);
            throw new ServiceException("An unexpected error occurred saving confgenJob " + confgenJob, ex);
        }

        log.debug("ConfgenJob saved: " + saved);
        return saved;
    }

    /**
     * Returns all running ConfgenJobs.
     */
    public List<ConfgenJob> findRunningJobs() throws ServiceException {

        // This takes no arguments, so which jobs count as running is decided entirely by the
        // repository query.
        log.trace("findRunningJobs() called in confgenJobservice.");
        List<ConfgenJob> confgenJobs;

        try {
            confgenJobs = repository.findRunningJobs();
        } catch (DataAccessException ex) {
            log.error("error while retrieving confgenJobs", ex);
            throw new ServiceException("An unexpected error occurred while retrieving running confgenJobs.", ex);
        }

        log.debug("confgenJobs retrieved: " + confgenJobs.stream().map(Object::toString).collect(Collectors.joining(", ")));
        return confgenJobs;
    }

    /**
     * Returns the cancelled and finished ConfgenJobs that are to be moved.
     */
    public List<ConfgenJob> findJobsToMove() throws ServiceException {

        // This only returns the jobs. Which ones qualify is decided by the repository query, and
        // nothing is moved or changed here.
        log.trace("findCancelledAndFinishedJobs() called in confgenJobservice.");
        List<ConfgenJob> confgenJobs;

        try {
            confgenJobs = repository.findJobsToMove();
        } catch (DataAccessException ex) {
            log.error("error while retrieving confgenJobs", ex);
            throw new ServiceException("An unexpected error occurred while retrieving cancelled and finished confgenJobs.", ex);
        }

        log.debug("confgenJobs retrieved: " + confgenJobs.stream().map(Object::toString).collect(Collectors.joining(", ")));
        return confgenJobs;
    }

}
