package ilib.server.persistence.service;

import ilib.server.persistence.entity.ScreeningDatabase;
import ilib.server.persistence.repository.ScreeningDatabaseRepository;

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
 * Thin wrapper over ScreeningDatabaseRepository. Each call is logged, and only DataAccessException
 * is turned into ServiceException; any other exception from the repository passes through
 * unwrapped. The qualifier string must match every injection point that names it.
 */
@Service
@Qualifier("ScreeningDatabaseService")
public class ScreeningDatabaseService {
	
    private static final Logger log = LogManager.getLogger(ScreeningDatabaseService.class);

    
    /**
     * This only silences an IDE inspection about the repository bean and has no effect at runtime.
     */
    @SuppressWarnings("SpringJavaAutowiringInspection")
    private final ScreeningDatabaseRepository repository;

    @Autowired
    public ScreeningDatabaseService(ScreeningDatabaseRepository repository){
        this.repository = repository;
    }

    /**
     * Deletes the ScreeningDatabase with the given id.
     * 
     * @param id The id of the screeningDatabase to delete.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public void deleteScreeningDatabase(Long id) throws ServiceException {
    	
        log.debug("deleteScreeningDatabase() called in screeningDatabaseservice: ID = " + id);
        if (id == null) {
            // Thrown before the try block, so a null id surfaces as IllegalArgumentException,
            // never as ServiceException.
            throw new IllegalArgumentException("id");
        }
        try {
            repository.delete(id);
        } catch (DataAccessException ex) {
            log.error("error deleting screeningDatabase with id: " + id, ex);
            throw new ServiceException("An unexpected error occurred deleting screeningDatabase with id: " + id, ex);
        }
    }

    /**
     * Returns a list of all ScreeningDatabase.
     * 
     * @return A list of all ScreeningDatabase.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public List<ScreeningDatabase> findAll() throws ServiceException {
        log.debug("findAll() called in screeningDatabaseservice.");
        List<ScreeningDatabase> screeningDatabases;

        try {
        	screeningDatabases = repository.findAll();
        } catch (DataAccessException ex) {
            log.error("error while retrieving screeningDatabases", ex);
            throw new ServiceException("An unexpected error occurred while retrieving all screeningDatabases.", ex);
        }

        // The joined string is built before log.debug is called, so every entry's toString runs on
        // each call whatever the log level.
        log.debug("screeningDatabases retrieved: " + screeningDatabases.stream().map(Object::toString).collect(Collectors.joining(", ")));
        return screeningDatabases;
    }

    /**
     * Searches for a ScreeningDatabase by its id.
     * 
     * @param id The id of the wanted screeningDatabase.
     * @return Returns the ScreeningDatabase with the given id if there is one, null if there is none.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public ScreeningDatabase findByID(Long id) throws ServiceException {
    	
    	log.debug("findByID() called in screeningDatabaseservice: id = " + id);

        if (id == null) {
            throw new IllegalArgumentException("id");
        }
        
        ScreeningDatabase screeningDatabase;
        try {
			screeningDatabase = repository.findOne(id);
		} catch (DataAccessException ex) {
            log.error("error retrieving screeningDatabase with id " + id, ex);
            throw new ServiceException("An unexpected error occurred retrieving screeningDatabase with id '" + id + "'.", ex);
        }

        // Not found gives null rather than an exception, so callers must check the result.
        if (screeningDatabase != null) {
            log.debug("screeningDatabase retrieved: " + screeningDatabase);
        } else {
            log.debug("No screeningDatabase with id '" + id + "' found!");
        }
        
        return screeningDatabase;
    }
    
    /**
     * Searches for a ScreeningDatabase by its absolute path.
     * 
     * @param path The absolute path of the wanted screeningDatabase.
     * @return Returns the ScreeningDatabase with the given path if there is one, null if there is none.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public ScreeningDatabase findByAbsolutePath(String path) throws ServiceException {
    	
    	log.debug("findByAbsolutePath() called in screeningDatabaseservice: path = " + path);

        // Only null is rejected. An empty string is passed on, and the path is not normalised
        // here, so any normalising must happen before this call.
        if (path == null) {
            throw new IllegalArgumentException("path");
        }
        
        ScreeningDatabase screeningDatabase;
        try {
			screeningDatabase = repository.findByAbsolutePath(path);
		} catch (DataAccessException ex) {
            log.error("error retrieving screeningDatabase with id " + path, ex);
            throw new ServiceException("An unexpected error occurred retrieving screeningDatabase with path '" + path + "'.", ex);
        }

        // A null result is a normal outcome meaning no entry has this path.
        if (screeningDatabase != null) {
            log.debug("screeningDatabase retrieved: " + screeningDatabase);
        } else {
            log.debug("No screeningDatabase with path '" + path + "' found!");
        }
        
        return screeningDatabase;
    }

    /**
     * Searches for a ScreeningDatabase by its hash.
     * 
     * @param hash The hash of the wanted screeningDatabase.
     * @return Returns the ScreeningDatabase with the given hash if there is one, null if there is none.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public ScreeningDatabase findByHash(String hash) throws ServiceException {
    	
    	log.debug("findByHash() called in screeningDatabaseservice: hash = " + hash);

        // Only null is rejected. An empty hash still goes to the repository, and the value is
        // passed on unchanged.
        if (hash == null) {
            throw new IllegalArgumentException("hash");
        }
        
        ScreeningDatabase screeningDatabase;
        try {
			screeningDatabase = repository.findByHash(hash);
		} catch (DataAccessException ex) {
            log.error("error retrieving screeningDatabase with id " + hash, ex);
            throw new ServiceException("An unexpected error occurred retrieving screeningDatabase with hash '" + hash + "'.", ex);
        }

        // A null result is a normal outcome meaning no entry has this hash.
        if (screeningDatabase != null) {
            log.debug("screeningDatabase retrieved: " + screeningDatabase);
        } else {
            log.debug("No screeningDatabase with hash '" + hash + "' found!");
        }
        
        return screeningDatabase;
    }

    /**
     * Saves a ScreeningDatabase to the database. If its id is set, it is updated, else a new entity is created.
     * 
     * @param screeningDatabase The ScreeningDatabase to save.
     * @return Returns the saved ScreeningDatabase.
     * @throws ServiceException Thrown if an unexpected error occurs.
     */
    public ScreeningDatabase saveScreeningDatabase(ScreeningDatabase screeningDatabase) throws ServiceException {
    	
    	log.debug("saveScreeningDatabase() called in screeningDatabaseservice: ScreeningDatabase = " + screeningDatabase);

        ScreeningDatabase saved;
        try {
        	// Unlike the lookups, the argument is not null-checked and reaches the repository as
        	// given.
        	saved = repository.save(screeningDatabase);
        } catch (DataAccessException ex) {
            log.error("error saving screeningDatabase " + screeningDatabase, ex);
            throw new ServiceException("An unexpected error occurred saving screeningDatabase " + screeningDatabase, ex);
        }

        log.debug("ScreeningDatabase saved: " + saved);
        return saved;
    }

}
