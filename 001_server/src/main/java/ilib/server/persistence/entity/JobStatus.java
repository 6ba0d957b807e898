package ilib.server.persistence.entity;

/**
 * Stored state of a job. POST_PROCESSING is the step between the last finished sub-job and the
 * merged or moved result of a conformer generation job.
 */
public enum JobStatus {
	RUNNING_OR_PENDING, POST_PROCESSING, FINISHED_SUCCESS, FINISHED_ERROR, FINISHED_CANCELED
}
