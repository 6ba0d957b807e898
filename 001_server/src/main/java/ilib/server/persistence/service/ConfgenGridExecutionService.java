package ilib.server.persistence.service;

import ilib.server.persistence.entity.ConfGenGridExecution;
import ilib.server.persistence.repository.ConfgenGridExecutionRepository;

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
 * Thin wrapper over ConfgenGridExecutionRepository. Each call is logged, and only
 * DataAccessException is turned into ServiceException; any other exception from the repository
 * passes through unwrapped. The qualifier string must match every injection point that names it.
 */
@Service
@Qualifier("ConfgenGridExecutionService")
public class ConfgenGridExecutionService {
	
    private static final Logger log = LogManager.getLogger(ConfgenGridExecutionService.class);

    
    /**
     * This only silences an IDE inspection about the repository bean and has no effect at runtime.
     */
    @SuppressWarnings("SpringJavaAutowiringInspection")
    private final ConfgenGridExecutionRepository repository;

    @Autowired
    public ConfgenGridExecutionService(ConfgenGridExecutionRepository repository){
        this.repository = repository;
    }

    /**
     * Deletes the ConfGenGridExecution with the given id.
     * 
     * @param id The id of the ConfGenGridExecution to delete.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public void deleteConfgenGridExecution(Long id) throws ServiceException {
    	
        log.debug("deleteConfgenGridExecution() called in confgenGridExecutionservice: ID = " + id);
        if (id == null) {
            // Thrown before the try block, so a null id surfaces as IllegalArgumentException,
            // never as ServiceException.
            throw new IllegalArgumentException("id");
        }
        try {
            repository.delete(id);
        } catch (DataAccessException ex) {
            log.error("error deleting confgenGridExecution with id: " + id, ex);
            throw new ServiceException("An unexpected error occurred deleting confgenGridExecution with id: " + id, ex);
        }
    }

    /**
     * Returns a list of all ConfGenGridExecution.
     * 
     * @return A list of all ConfGenGridExecution.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public List<ConfGenGridExecution> findAll() throws ServiceException {
        // Entry is logged at trace but the result at debug, so with only debug enabled just the
        // result line appears.
        log.trace("findAll() called in confgenGridExecutionservice.");
        List<ConfGenGridExecution> confgenGridExecutions;

        try {
        	confgenGridExecutions = repository.findAll();
        } catch (DataAccessException ex) {
            log.error("error while retrieving confgenGridExecutions", ex);
            throw new ServiceException("An unexpected error occurred while retrieving all confgenGridExecutions.", ex);
        }

        // The joined string is built before log.debug is called, so every execution's toString
        // runs on each call whatever the log level.
        log.debug("confgenGridExecutions retrieved: " + confgenGridExecutions.stream().map(Object::toString).collect(Collectors.joining(", ")));
        return confgenGridExecutions;
    }

    /**
     * Searches for a ConfGenGridExecution by its id.
     * 
     * @param id The id of the wanted ConfGenGridExecution.
     * @return Returns the ConfGenGridExecution with the given id if there is one, null if there is none.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public ConfGenGridExecution findByID(Long id) throws ServiceException {
    	
    	log.debug("findByID() called in confgenGridExecutionservice: id = " + id);

        if (id == null) {
            throw new IllegalArgumentException("id");
        }
        
        ConfGenGridExecution confgenGridExecution;
        try {
			confgenGridExecution = repository.findOne(id);
		} catch (DataAccessException ex) {
            log.error("error retrieving confgenGridExecution with id " + id, ex);
            throw new ServiceException("An unexpected error occurred retrieving confgenGridExecution with id '" + id + "'.", ex);
        }

        // Not found gives null rather than an exception, so callers must check the result.
        if (confgenGridExecution != null) {
            log.debug("confgenGridExecution retrieved: " + confgenGridExecution);
        } else {
            log.debug("No confgenGridExecution with id '" + id + "' found!");
        }
        
        return confgenGridExecution;
    }
    
    /**
     * Searches for a ConfGenGridExecution by its scheduler id.
     * 
     * @param id The scheduler id of the wanted ConfGenGridExecution.
     * @return Returns the ConfGenGridExecution with the given scheduler id if there is one, null if there is none.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public ConfGenGridExecution findBySchedulerID(Long id) throws ServiceException {
    	
    	// This looks up by scheduler id, not by the primary key used in findByID. Both take a
    	// Long, so passing one in place of the other compiles and finds the wrong row or none.
    	log.debug("findBySchedulerID() called in confgenGridExecutionservice: id = " + id);

        if (id == null) {
            throw new IllegalArgumentException("id");
        }
        
        ConfGenGridExecution confgenGridExecution;
        try {
			// The result is a single entity, so at most one execution is expected per scheduler
			// id.
			confgenGridExecution = repository.findOneBySchedulerId(id);
		} catch (DataAccessException ex) {
            log.error("error retrieving confgenGridExecution with scheduler id " + id, ex);
            throw new ServiceException("An unexpected error occurred retrieving confgenGridExecution with scheduler id '" + id + "'.", ex);
        }

        if (confgenGridExecution != null) {
            log.debug("confgenGridExecution retrieved: " + confgenGridExecution);
        } else {
            log.debug("No confgenGridExecution with id '" + id + "' found!");
        }
        
        return confgenGridExecution;
    }

    /**
     * Saves a ConfGenGridExecution to the database. If its id is set, it is updated, else a new entity is created.
     * 
     * @param confgenGridExecution The ConfGenGridExecution to save.
     * @return Returns the saved ConfGenGridExecution.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public ConfGenGridExecution saveConfgenGridExecution(ConfGenGridExecution confgenGridExecution) throws ServiceException {
    	
    	log.debug("saveConfgenGridExecution() called in confgenGridExecutionservice: ConfgenGridExecution = " + confgenGridExecution);

        ConfGenGridExecution saved;
        try {
        	// Unlike the lookups, the argument is not null-checked and reaches the repository as
        	// given.
        	saved = repository.save(confgenGridExecution);
        } catch (DataAccessException ex) {
            log.error("error saving confgenGridExecution " + confgenGridExecution, ex);
            throw new ServiceException("An unexpected error occurred saving confgenGridExecution " + confgenGridExecution, ex);
        }

        log.debug("ConfgenGridExecution saved: " + saved);
        return saved;
    }

}
