/*
 * Wraps the subclass start and stop hooks in state checks: starting while running or stopping
 * while idle throws IllegalStateException before any hook runs.
 */
package com.bralatix.sdk.util;

public abstract class AbstractTimer implements Timer {
	public final void start() throws IllegalStateException {
		if (isRunning())
			throw(new IllegalStateException("Still running"));
		start_();
	}
	
	public final void stop() throws IllegalStateException {
		if (!isRunning())
			throw(new IllegalStateException("Not running"));
		stop_();
	}

	protected abstract void start_();
	protected abstract void stop_();
	protected abstract boolean isRunning();
}
