package com.tupilabs.pbs.model;

/**
 * STAND-IN for the PBS/Torque client library's job model (see README, stubs/): one job as
 * qstat reports it, with its id and its one-letter state ("R" running, "C" completed).
 */
public class Job {

	private final String id;
	private final String state;

	public Job(String id, String state) {
		this.id = id;
		this.state = state;
	}

	public String getId() {
		return id;
	}

	public String getState() {
		return state;
	}
}
