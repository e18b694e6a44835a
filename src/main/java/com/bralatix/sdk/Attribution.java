package com.bralatix.sdk;

/**
 * An attribution object describes the User who performed a specific
 * action represented by a specific type.
 */

public interface Attribution<T> {

	/* Returns the type of this attribution */
	public T getType();

	/* Returns the User performing the action */
	public User getUser();

}
