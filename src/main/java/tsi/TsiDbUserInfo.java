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
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.journal.servio;
import tsi.util.Crypt;

/**
 * Internal representation of users/accounts.
 */
public final class TsiDbUserInfo implements GetPutProperty {

    /**
     * Matches the versioned form "<vN>hash", where N is a positive integer without a leading zero.
     * DOTALL lets the hash contain line breaks.
     */
    private static final Pattern PASSWORD_HASH_FIELD_WITH_VERSION = Pattern.compile("<v([1-9][0-9]*)>(.+)", Pattern.DOTALL);

    public static final TsiDbUserInfo createInstanceForNewJournal(int requestedUserId, String userName, PasswordField password) {
        return new TsiDbUserInfo(requestedUserId, userName, password);
    }

    public static final String toTsidbPasswordField(PasswordField password) {
        StringBuilder fieldValue = new StringBuilder();
        fieldValue.append("<v");
        fieldValue.append(password.version);
        fieldValue.append(">");
        fieldValue.append(password.hash);
        // The "<vN>hash" form is base64-encoded, with line breaks removed so the field stays on a
        // single line. fromTsidbPasswordField reverses this.
        return StringUtil.removeLineBreaks(Crypt.base64encode(fieldValue.toString()));
    }

    public static final PasswordField fromTsidbPasswordField(String fieldFromJournal) {
        String decoded = Crypt.base64decode(fieldFromJournal);
        Matcher match = PASSWORD_HASH_FIELD_WITH_VERSION.matcher(decoded);
        if (match.matches()) {
            // A version that doesn't parse falls back to 2. A field with no "<vN>" prefix at all
            // is treated as a bare version 1 hash.
            int version = NativeTypeConversion.stringToInt(match.group(1), 2);
            return new PasswordField(match.group(2), version);
        }
        return new PasswordField(decoded, 1);
    }

    /** The user name */
    volatile String userName;

    /** The user id */
    volatile int userId = -101;

    /** The (private) password */
    private final PasswordField password;

    /** The (public) attributes */
    private final Hashtable<String, String> attributes = new Hashtable<>();

    /** The date the user was created */
    private volatile long creationDate = 0;

    /** The id of the user who created this user */
    private volatile int createdBy = 0;

    @Override
    public final String toString() {
        // A userName that is still null is rendered as "null".
        StringBuilder ret = new StringBuilder(String.valueOf(userName));
        ret.append(" (");
        ret.append(userId);
        ret.append(")");
        return ret.toString();
    }

    public TsiDbUserInfo() {
        this.password = new PasswordField();
    }

    /** constructor for newly assigned users */
    private TsiDbUserInfo(int userId, String username, PasswordField password) {
        this.userId = userId;
        this.userName = username;
        this.password = password;
    }

    /** Get the user name */
    public final String getUsername() {
        return userName;
    }

    /** Set the user name */
    public final void setUsername(String username) {
        // Renaming is delegated to tsiDb.Passwd.remapUser, which keeps its mapping in step with
        // this object instead of just assigning the field.
        tsiDb.Passwd.remapUser(this, username);
    }

    /** Get the user id */
    public final int getUserId() {
        return this.userId;
    }

    /** Get the password */
    public final PasswordField getPassword() {
        // Reads and writes lock on the final password object itself, so copy and copyFrom never
        // see a half-updated field.
        synchronized (password) {
            return password.copy();
        }
    }

    /** Set the password */
    public final void setPassword(PasswordField password) {
        synchronized (this.password) {
            this.password.copyFrom(password);
        }
    }

    /**
     * Set the creation date and the id of the user that created this user. If a null date is
     * passed, the creation date is left unchanged.
     */
    public final void setCreationInfo(Date date, int id) {
        if (date != null) {
            creationDate = date.getTime();
        }
        createdBy = id;
    }

    /** Get the date the user was created */
    public final Date getCreationDate() {
        // A creation date that was never set gives the epoch, since creationDate starts at 0.
        return new Date(creationDate);
    }

    /** Get the id of the user who created this user */
    public final int getCreatedBy() {
        return createdBy;
    }

    /** Get a user attribute */
    public final String getAttribute(String propName) {
        return attributes.get(propName);
    }

    /** Set a user attribute */
    public final void setAttribute(String propName, String value) {
        // A null value removes the attribute, because Hashtable rejects null values.
        if (value == null) {
            attributes.remove(propName);
        } else {
            attributes.put(propName, value);
        }
    }

    @Override
    public final String getProperty(String propName) {
        return PropertyPackerUtil.unpackMultiLineString(getAttribute(propName));
    }

    @Override
    public final void putProperty(String propName, String value) {
        setAttribute(propName, PropertyPackerUtil.packMultiLineString(value));
    }

    @Override
    public final Set<String> getPropertyNames() {
        // The lock on the Hashtable keeps the key-set copy from racing clear-and-reload in
        // initAttributes. The caller gets a snapshot, not a live view.
        synchronized (attributes) {
            return new LinkedHashSet<>(attributes.keySet());
        }
    }

    /** Prepares the password for writing the user info to the journal. */
    final String getPwJournalString() {
        synchronized (password) {
            return toTsidbPasswordField(password);
        }
    }

    /** Reads the attributes from the journal. */
    final void initAttributes(BufferedRandomAccessFile br) throws IOException {
        synchronized (attributes) {
            // The attributes are cleared before reading, so the journal content replaces the map
            // rather than merging into it. Other threads can't see it half-loaded while the lock
            // is held.
            attributes.clear();
            servio.readAttributes(attributes, br);
        }
    }

    /** Writes the attributes to the journal. */
    final void writeAttributes(servio si) {
        synchronized (attributes) {
            servio.writeAttributes(si, attributes);
        }
    }

}
