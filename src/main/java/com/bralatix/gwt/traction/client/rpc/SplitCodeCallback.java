package com.bralatix.gwt.traction.client.rpc;

/**
 * a kind of callback used where the caller can no longer be synchronous,
 * so a value cannot be returned directly; this is the replacement for
 * returning a value from a synchronous function
 */
public abstract class SplitCodeCallback<T> {
	/**
	 * Receives the value that a synchronous method would otherwise have returned.
	 */
	public abstract void ready(T value);
}
