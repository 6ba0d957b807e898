package ilib.server.persistence.service;

import ilib.server.persistence.entity.ConfGenStatistics;
import ilib.server.persistence.repository.ConfGenStatisticsRepository;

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
 * Thin wrapper over ConfGenStatisticsRepository. Each call is logged, and only DataAccessException
 * is turned into ServiceException; any other exception from the repository passes through
 * unwrapped.
 */
@Service
@Qualifier("ConfGenStatisticsService")
public class ConfGenStatisticsService {
	
    private static final Logger log = LogManager.getLogger(ConfGenStatisticsService.class);

    
    /**
     * This only silences an IDE inspection about the repository bean and has no effect at runtime.
     */
    @SuppressWarnings("SpringJavaAutowiringInspection")
    private final ConfGenStatisticsRepository repository;

    @Autowired
    public ConfGenStatisticsService(ConfGenStatisticsRepository repository){
        this.repository = repository;
    }

    /**
     * Deletes the ConfGenStatistics with the given id.
     * 
     * @param id The id of the ConfGenStatistics to delete.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public void deleteConfGenStatistics(Long id) throws ServiceException {
    	
        // This is logged before the null check, so a call with a null id still leaves a debug
        // line.
        log.debug("deleteConfGenStatistics() called in confGenStatisticsservice: ID = " + id);
        if (id == null) {
            // Thrown outside the try block, so callers get IllegalArgumentException, not
            // ServiceException, for a null id.
            throw new IllegalArgumentException("id");
        }
        try {
            repository.delete(id);
        } catch (DataAccessException ex) {
            log.error("error deleting confGenStatistics with id: " + id, ex);
            throw new ServiceException("An unexpected error occurred deleting confGenStatistics with id: " + id, ex);
        }
    }

    /**
     * Returns a list of all ConfGenStatistics.
     * 
     * @return A list of all ConfGenStatistics.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public List<ConfGenStatistics> findAll() throws ServiceException {
        log.debug("findAll() called in confGenStatisticsservice.");
        List<ConfGenStatistics> confGenStatisticss;

        try {
        	confGenStatisticss = repository.findAll();
        } catch (DataAccessException ex) {
            log.error("error while retrieving confGenStatisticss", ex);
            throw new ServiceException("An unexpected error occurred while retrieving all confGenStatisticss.", ex);
        }

        // The joined string is built before log.debug runs, so every entity's toString is called
        // on each invocation whatever the log level. An empty result logs only the prefix.
        log.debug("confGenStatisticss retrieved: " + confGenStatisticss.stream().map(Object::toString).collect(Collectors.joining(", ")));
        return confGenStatisticss;
    }

    /**
     * Searches for a ConfGenStatistics by its id.
     * 
     * @param id The id of the wanted ConfGenStatistics.
     * @return Returns the ConfGenStatistics with the given id if there is one, null if there is none.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public ConfGenStatistics findByID(Long id) throws ServiceException {
    	
    	log.debug("findByID() called in confGenStatisticsservice: id = " + id);

        if (id == null) {
            throw new IllegalArgumentException("id");
        }
        
        ConfGenStatistics confGenStatistics;
        try {
			confGenStatistics = repository.findOne(id);
		} catch (DataAccessException ex) {
            log.error("error retrieving confGenStatistics with id " + id, ex);
            throw new ServiceException("An unexpected error occurred retrieving confGenStatistics with id '" + id + "'.", ex);
        }

        // A missing row is not an error here. Null is returned and the miss is only logged at
        // debug level.
        if (confGenStatistics != null) {
            log.debug("confGenStatistics retrieved: " + confGenStatistics);
        } else {
            log.debug("No confGenStatistics with id '" + id + "' found!");
        }
        
        return confGenStatistics;
    }


    /**
     * Saves a ConfGenStatistics to the database. If its id is set, it is updated, else a new entity is created.
     * 
     * @param confGenStatistics The ConfGenStatistics to save.
     * @return Returns the saved ConfGenStatistics.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public ConfGenStatistics saveConfGenStatistics(ConfGenStatistics confGenStatistics) throws ServiceException {
    	
    	log.debug("saveConfGenStatistics() called in confGenStatisticsservice: ConfGenStatistics = " + confGenStatistics);

        ConfGenStatistics saved;
        try {
        	// Unlike delete and findByID, the argument is not null-checked and reaches the
        	// repository as given.
        	saved = repository.save(confGenStatistics);
        } catch (DataAccessException ex) {
            log.error("error saving confGenStatistics " + confGenStatistics, ex);
            throw new ServiceException("An unexpected error occurred saving confGenStatistics " + confGenStatistics, ex);
        }

        log.debug("ConfGenStatistics saved: " + saved);
        return saved;
    }

}
