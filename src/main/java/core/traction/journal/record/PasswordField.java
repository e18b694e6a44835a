package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.function.Supplier;

/**
 * A class which represents a field containing a (hashed) password as well as the file version of the hashing
 * scheme used. Simple data class.
 *
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class PasswordField {

	/**
	 * Supplier that gives a fresh empty field on each call, so no caller can change a shared
	 * instance.
	 */
	public static final Supplier<PasswordField> EMPTY_PROVIDER = new Supplier<PasswordField>() {
		@Override public final PasswordField get() {
			return getEmpty();
		}
		@Override public final String toString() {
			return "empty password field provider";
		}
	};

	/**
	 * Returns a new empty-hash field at version 1 each time, because the class is mutable.
	 */
	public static final PasswordField getEmpty() {
		return new PasswordField("", 1);
	}

	/**
	 * Returns a placeholder whose hash text stands in when no stored hash exists.
	 */
	public static final PasswordField getNotFound() {
		return new PasswordField("COULD NOT FIND A PASSWORD HASH FOR THAT USER", 1);
	}

	/** Actual password hash. Empty signifies an empty password. */
	public String hash;

	/** File version number of hash. */
	public int version;

	public PasswordField() {
		super();
	}

	public PasswordField(String hash, int version) {
		this.hash = hash;
		this.version = version;
	}

	/**
	 * Returns a PasswordField constructed from this one (so it's a separate object that's got the same values).
	 */
	public final PasswordField copy() {
		return new PasswordField(hash, version);
	}

	/**
	 * Copies the field values of otherPassword into this one.
	 */
	public final void copyFrom(PasswordField otherPassword) {
		this.hash = otherPassword.hash;
		this.version = otherPassword.version;
	}

}
