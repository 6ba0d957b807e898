package com.tupilabs.pbs.model;

/**
 * STAND-IN for the PBS/Torque client library's job model (see README, stubs/): one job as
 * qstat reports it, by its one-letter state ("R" running, "C" completed).
 */
public class Job {

	private final String state;

	public Job(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}
}
