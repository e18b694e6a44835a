package com.bralatix.gwt.traction.client;

import java.util.Objects;

/**
 * Encodes a set of {@link AbstractPermission Permission} states as a string
 * of permission codes.
 */
public final class Permissions<P extends AbstractPermission>
	implements ViewContent
{

	public String encoding;

	/**
	 * Empty constructor required for GWT-RPC serializable classes.
	 */
	public Permissions() {}

	public Permissions(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * True when the code appears anywhere in the encoding; order and repeats do not matter, and a
	 * null encoding grants nothing.
	 */
	public final boolean has(P perm) {
		if (this.encoding != null
			&& this.encoding.indexOf(perm.code()) != -1)
		{
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public final boolean equals(Object other) {
		// Compares only the encoding text, so "ar" and "ra" are unequal even though has() answers
		// the same for both.
		if (!(other instanceof Permissions)) {
			return false;
		}
		else if (Objects.equals(this.encoding, ((Permissions<?>) other).encoding)) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		return Objects.hash(this.encoding);
	}

	@Override
	public final String toString() {
		return encoding;
	}

}
