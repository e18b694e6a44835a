package com.bralatix.sdk;

import java.util.Comparator;

/**
 * Defines an object which has a numeric ID.
 */
public interface HasNumericId {

	/**
	 * Comparator wrapping {@link #getId()}. Sorted with {@code null} first.
	 */
	public static final Comparator<HasNumericId> NUMERIC_ID_ORDER = Comparator.nullsFirst(
		Comparator.comparing(HasNumericId::getId, Comparator.naturalOrder()));

	/**
	 * Gets the internal ID used to represent this object.
	 * @return The internal ID.
	 */
	public int getId();
}
