/*
 * Holds one process-wide DRMAA session, created and initialised on the first getInstance call, and
 * submits job templates through it. The template passed to submitJob is deleted from the session
 * after each run attempt, so callers must not reuse it.
 */
package ilib.server.grid.sge;

import com.sun.grid.drmaa.SessionFactoryImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ggf.drmaa.DrmaaException;
import org.ggf.drmaa.JobTemplate;
import org.ggf.drmaa.Session;
import org.ggf.drmaa.SessionFactory;

public class DrmaaClientSingleton {
	
	private static final Logger logger = LogManager.getLogger();
	private static final String DRMAA_CONTACT = "";
	private static DrmaaClientSingleton instance = null;

	private Session session;

	/**
	 * The session is built from the DRMAA factory and initialised with the contact string before
	 * any use; a DRMAA error here propagates out of getInstance and leaves no instance stored.
	 */
	private DrmaaClientSingleton() throws DrmaaException {
	    SessionFactory factory = SessionFactoryImpl.getFactory();
	    this.session = factory.getSession();
	    session.init(DRMAA_CONTACT);
	}
	
	public Session getSession() {
		return session;
	}
	
	public static DrmaaClientSingleton getInstance() throws DrmaaException {
		if (instance == null) {
			instance = new DrmaaClientSingleton();
		}
		return instance;
	}
	
	public String submitJob(JobTemplate jobTemplate) throws DrmaaException {
		try {
			// Run job
			String retval = session.runJob(jobTemplate);
			logger.debug("New job has been submitted to SGE with ID " + retval);
			logger.debug("Job arguments: " + jobTemplate.getArgs());
			return retval;
		} finally {
			// Delete unneeded DRMAA template, also when the submission failed
			DrmaaClientSingleton.getInstance().getSession().deleteJobTemplate(jobTemplate);
		}
	}
	
}
