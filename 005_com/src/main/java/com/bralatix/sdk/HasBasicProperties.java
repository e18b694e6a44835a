package com.bralatix.sdk;

import com.google.common.annotations.Beta;

import java.util.Comparator;
import java.util.UUID;

/**
 * Basic properties which objects which may represent themselves in different ways would
 * share.
 */
@Beta
public interface HasBasicProperties {

	/**
	 * Case-insensitive comparator wrapping {@link #getDisplayName()} with
	 * {@link String#CASE_INSENSITIVE_ORDER}. Sorted with {@code null} first.
	 */
	public static final Comparator<HasBasicProperties> DISPLAY_NAME_CASE_INSENSITIVE_ORDER = Comparator.nullsFirst(
		Comparator.comparing(HasBasicProperties::getDisplayName, String.CASE_INSENSITIVE_ORDER));

	/**
	 * Case-insensitive comparator wrapping {@link #getName()} with
	 * {@link String#CASE_INSENSITIVE_ORDER}. Sorted with {@code null} first.
	 */
	public static final Comparator<HasBasicProperties> NAME_CASE_INSENSITIVE_ORDER = Comparator.nullsFirst(
		Comparator.comparing(HasBasicProperties::getName, String.CASE_INSENSITIVE_ORDER));

	/**
	 * Comparator for {@link #isActive()}. Sorted with {@code null} first.
	 */
	public static final Comparator<HasBasicProperties> ACTIVE_STATUS_ORDER = Comparator.nullsFirst(
		Comparator.comparing(HasBasicProperties::isActive, Comparator.naturalOrder()));

	/**
	 * Replaces invalid and {@code null} objects with {@code null}. Often useful in
	 * situations where a missing object should be treated the same.
	 * @param object The object to check.
	 * @param <H> The type of objects.
	 * @return {@code object} if it is both present and valid. {@code null} otherwise.
	 * @see #isInvalidOrNull(HasBasicProperties)
	 */
	public static <H extends HasBasicProperties> H invalidToNull(H object) {
		// Only an object that is present and valid is returned; anything else becomes null, so
		// callers need a single null check.
		if (object != null && object.isValid()) {
			return object;
		}

		return null;
	}

	/**
	 * Checks if an object is missing or not valid.
	 * @param object The object to check.
	 * @param <H> The type of objects.
	 * @return {@code true} if {@code object} is either {@code null} or not valid.
	 * @see #invalidToNull(HasBasicProperties)
	 */
	public static <H extends HasBasicProperties> boolean isInvalidOrNull(H object) {
		// Exact negation of the invalidToNull test: true when invalidToNull would return null.
		if (object != null && object.isValid()) {
			return false;
		}

		return true;
	}

	/**
	 * Gets the UUID of this object.
	 * @return The UUID.
	 */
	public UUID getUuid();

	/**
	 * Checks if this object is valid.
	 * @return Whether this instance is valid.
	 */
	public boolean isValid();

	/**
	 * Checks if this object is "active".
	 * @return Whether this object is currently active.
	 */
	public boolean isActive();

	/**
	 * Gets the name for this object.
	 * @return The internal name for this object.
	 */
	public String getName();

	/**
	 * Gets the display name of this object. See {@link #getName()} for the internal
	 * name.
	 * @return The formatted display name for this object.
	 */
	public String getDisplayName();

	/**
	 * Returns a reasonably short string which most usefully debugs this object.
	 * By default, this method is forwarded to {@link #toString()}.
	 * @return A short, descriptive, printable debug string for this object.
	 * @see #toString()
	 */
	default public String toDebugString() {
		// Implementations can override this to give a shorter form than toString.
		return toString();
	}

	/**
	 * Checks if the current object is still valid.
	 * @throws MessageException If this object is not valid.
	 */
	default public void checkValidX() {
		if (!isValid()) {
			// The message uses getTypeDisplayName, so types that override it show their
			// user-facing name, for example "Invalid project.".
			throw new MessageException("Invalid " + getTypeDisplayName() + ".");
		}
	}

	/**
	 * Gets the identifier for the type or category of this object.
	 * @return The singular name for this object's type or class.
	 */
	public String getTypeName();

	/**
	 * Gets the user-facing name for this type or category of object. By default, this
	 * returns {@link #getTypeName()}.
	 * @return The user-facing name for this object category.
	 * @see #getTypeName()
	 */
	default public String getTypeDisplayName() {
		// Falls back to the internal type name when no display name is given.
		return getTypeName();
	}

}
