package tsi;

import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.PropertyPackerUtil;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.record.PasswordField;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.journal.servio;
import tsi.util.Crypt;

public final class TsiDbUserInfo implements GetPutProperty {
	//pw (base 64-encoded string: <vNN> where NN is version, followed by password hash)
	private static final Pattern PASSWORD_HASH_FIELD_WITH_VERSION = Pattern.compile("<v([1-9][0-9]*)>(.+)", Pattern.DOTALL);
	public static final TsiDbUserInfo createInstanceForNewJournal(int requestedUserId, String userName, PasswordField password) {
		return new TsiDbUserInfo(requestedUserId, userName, password);
	}
	public static final String toTsidbPasswordField(PasswordField password) {
		final StringBuilder fieldValue = new StringBuilder();
		fieldValue.append("<v").append(password.version).append(">").append(password.hash);
		// Line breaks from the base64 encoder are stripped, keeping the field on one line in the
		// journal.
		String ret = StringUtil.removeLineBreaks(Crypt.base64encode(fieldValue.toString()));
		return ret;
	}
	/**
	 * @param fieldFromJournal The base 64-encoded field. Without a version prefix it is treated as version 1.
	 * @return PasswordField in memory
	 */
	public static final PasswordField fromTsidbPasswordField(String fieldFromJournal) {
		final String decoded = Crypt.base64decode(fieldFromJournal);
		final Matcher match = PASSWORD_HASH_FIELD_WITH_VERSION.matcher(decoded);
		if (match.matches()) {
			// The version digits are converted with fallback 2.
			final int version = NativeTypeConversion.stringToInt(match.group(1), 2);
			return new PasswordField(match.group(2), version);
		} else {
			// A field that does not match the versioned form is read whole as a version 1 hash.
			return new PasswordField(decoded, 1);
		}
	}
	volatile String userName;
	/**
	 * -101 is the user id until one is assigned.
	 */
	volatile int userId = -101;

	private final PasswordField password;
	private final Hashtable<String, String> attributes = new Hashtable<String, String>();
	private volatile long creationDate = 0;
	private volatile int createdBy = 0;
	@Override
	public final String toString() {
		final StringBuilder ret = new StringBuilder(String.valueOf(userName));
		ret.append(" (");
		ret.append(userId);
		ret.append(")");
		return ret.toString();
	}

	public TsiDbUserInfo() {
		this.password = new PasswordField();
	}
	private TsiDbUserInfo(int userId, String username, PasswordField password) {
		this.userId = userId;
		this.userName = username;
		this.password = password;
	}
	/**
	 * Gets the user's name.
	 */
	public final String getUsername() {
		return userName;
	}
	/**
	 * Sets the user's name.
	 * @param username
	 */
	public final void setUsername(String username) {
		// Renaming goes through tsiDb.Passwd and does not set the field here directly.
		tsiDb.Passwd.remapUser(this, username);
	}
	/**
	 * Gets the user's unique ID in the current domain.
	 */
	public final int getUserId() {
		return userId;
	}
	/**
	 * @return A copy of the internal password data structure. Does not expose the actual instance contained
	 */
	public final PasswordField getPassword() {
		// The password instance is never replaced; reads and writes lock on it and copy in or out,
		// so callers never hold the live object.
		synchronized (password) {
			return password.copy();
		}
	}

	/**Changes the password.
	 * @param password The password field to be set.
	 */
	public final void setPassword(PasswordField password) {
		synchronized (this.password) {
			this.password.copyFrom(password);
		}
	}

	/**
	 * @param dt When user was created
	 * @param id ID of the admin who created this user.
	 */
	public final void setCreationInfo(Date dt, int id) {
		// A null date leaves the creation date unchanged, but the creator id is still set.
		if (dt != null) {
			creationDate = dt.getTime();
		}
		createdBy = id;
	}
	/**
	 * Gets the date the user was created in the current domain.
	 */
	public final Date getCreationDate() {
		// A date that was never set reads as the epoch, since creationDate starts at 0.
		return new Date(creationDate);
	}
	/**
	 * Gets the user ID of the admin that created this user in the current domain. 
	 */
	public final int getCreatedBy() {
		return createdBy;
	}
	/**
	 * @param propName Name of requested attribute
	 * @return The value of the requested attribute, or null if not found.
	 */
	public final String getAttribute(String propName) {
		return attributes.get(propName);
	}
	/**
	 * Sets <i>propName</i> to <i>value</i>. If value is null, <i>propName</i> is removed from this entry.
	 * @param propName Name/key of property
	 * @param value Value of property. Remove if null
	 */
	public final void setAttribute(String propName, String value) {
		// A null value removes the key, as a Hashtable cannot store null values.
		if (value == null) {
			attributes.remove(propName);
		} else {
			attributes.put(propName, value);
		}
	}
	/**
	 * @see com.bralatix.sdk.props.GetPutProperty#getProperty(java.lang.String)
	 */
	@Override
	public final String getProperty(String propName) {
		return PropertyPackerUtil.unpackMultiLineString(getAttribute(propName));
	}
	/**
	 * @see com.bralatix.sdk.props.Property#putProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public final void putProperty(String propName, String value) {
		setAttribute(propName, PropertyPackerUtil.packMultiLineString(value));
	}
	/**
	 * @see com.bralatix.sdk.props.Property#getPropertyNames()
	 */
	@Override
	public final String[] getPropertyNames() {
		// The lock on attributes keeps the size and contents consistent with reloads that take the
		// same lock.
		synchronized (attributes) {
			return attributes.keySet().toArray(new String[attributes.size()]);
		}
	}

	final String getPwJournalString() {
		synchronized (this.password) {
			return toTsidbPasswordField(password);
		}
	}
	final void initAttributes(BufferedRandomAccessFile randomAccessFile) throws IOException {
		synchronized (attributes) {
			// Old attributes are cleared first, so the reload replaces them fully rather than
			// merging.
			this.attributes.clear();
			servio.readAttributes(this.attributes, randomAccessFile);
		}
	}
	final void writeAttributes(servio output) {
		synchronized (attributes) {
			servio.writeAttributes(output, attributes);
		}
	}
}
