package tsi;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.PropertyPackerUtil;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.record.PasswordField;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.util.Crypt;

/**
 * Holds information about a server user.  This class is also responsible for
 * encoding/decoding the password hash for the journal.
 */
public final class userinfo implements com.bralatix.sdk.props.GetProperty2,
    com.bralatix.sdk.props.PutProperty
{
  
  /**
   * Creates a <code>userinfo</code> instance with the given user ID, name and password.
   * @param requestedUserId The requested user ID.
   * @param userName The user's name.
   * @param password The password for the specified user.
   * @return An appropriate instance of this class.
   */
  public static final userinfo createInstanceForNewJournal(
      int requestedUserId,
      String userName,
      final PasswordField password
  )
  {
    return new userinfo(requestedUserId, userName, password);
  }
  
  /**
   * Versioned password field: "<v" then a version of one or more digits without a leading zero,
   * ">", then the hash; DOTALL lets the hash span line breaks.
   */
  private final static Pattern PASSWORD_HASH_FIELD_WITH_VERSION =
      Pattern.compile("<v([1-9][0-9]*)>(.+)", Pattern.DOTALL);
  
  /**
   * Converts the internal version of password data into the packed data format
   * used in the journal.
   * @param password The password data.
   * @return The packed string value for the journal. 
   */
  public static final String toTsidbPasswordField(final PasswordField password)
  {
    final StringBuilder fieldValue =  new StringBuilder();
    fieldValue.append("<v");
    fieldValue.append(password.version);
    fieldValue.append(">");
    fieldValue.append(password.hash);
    // The tagged string is base64-encoded and line breaks removed so the field stays on one
    // journal line.
    return StringUtil.removeLineBreaks(
        Crypt.base64encode(fieldValue.toString()));
  }

  /**
   * Converts the packed password data from the journal into the internal format
   * for password data.
   * @param fieldFromJournal The packed password value from the journal.
   * @return The internal representation of that user's password.
   */
  public static final PasswordField fromTsidbPasswordField(final String fieldFromJournal)
  {
    final String decoded = Crypt.base64decode(fieldFromJournal);
    final Matcher match = PASSWORD_HASH_FIELD_WITH_VERSION.matcher(decoded);
    // A field without the version tag is taken as the bare hash with version 1.
    if (match.matches()) {
      // The second argument is the fallback version used if the digits cannot be parsed.
      final int version = NativeTypeConversion.stringToInt(match.group(1), 2);
      return new PasswordField(match.group(2), version);
    }
    return new PasswordField(decoded, 1);
  }


  /**
   * Name used when people want to see this <code>userinfo</code> instance.
   */
  protected volatile String             userName       = null;

  /**
   * The password hash for the specified user.
   */
  protected volatile PasswordField      password       = null;

  /**
   * Unique user ID assigned when the user got created.
   */
  protected volatile int                userId         = -101;

  /**
   * An attributes table, for storing auxiliary user information.
   */
  protected volatile Hashtable<String, String> attributes = null;

  /**
   * User creation time and user ID creating.
   */
  protected volatile long               creationDate   = 0;
  protected volatile int                createdBy      = 0;

  public final String toString()
  {
    // Throws if userName is null, as StringBuilder rejects a null String.
    final StringBuilder ret = new StringBuilder(userName);
    ret.append(" (");
    ret.append(userId);
    ret.append(")");
    return ret.toString();
  }

  public userinfo ()
  {
  }

  private userinfo(final int userId, final String username, final PasswordField password)
  {
    this.userId = userId;
    this.userName = username;
    this.password = password;
  }

  /**
   * Returns the current user name.
   */
  public final String getUsername ()
  {
    return userName;
  }

  /**
   * Updates the current user name.
   */
  public final void setUsername (final String username)
  {
    // The rename goes through tsiDb.Passwd so its lookup by name stays consistent; this method
    // itself does not assign userName.
    tsiDb.Passwd.remapUser(this, username);
  }

  /**
   * Returns the current user ID.
   */
  public final int getUserId ()
  {
    return userId;
  }

  /**
   * Returns the string we use to store the encrypted password in the journal.
   */
  protected final String getPwJournalString ()
  {
    return userinfo.toTsidbPasswordField(this.password);
  }

  /**
   * Returns a copy of this element's password data.
   */
  public final PasswordField getPassword()
  {
    // A copy, so callers cannot change the stored password data; throws if no password is set.
    return this.password.copy();
  }

  /**
   * Updates the password data of the object with a copy of the given one.
   */
  public final void setPassword (final PasswordField password)
  {
    this.password = password.copy();
  }

  public final void setCreationInfo(final java.util.Date dt, final int id)
  {
    this.creationDate = dt.getTime();
    this.createdBy = id;
  }

  public final java.util.Date getCreationDate()
  {
    return new java.util.Date(this.creationDate);
  }

  public final int getCreatedBy()
  {
    return this.createdBy;
  }
    
  /**
   * Fetch a log-in attribute for this user.
   */
  public final String getAttribute (final String propName)
  {
    if (attributes == null) return null;
    return attributes.get(propName);
  }
  
  /**
   * Sets a log-in attribute for this user; a null value removes it.
   */
  public final void setAttribute (final String propName, final String value)
  {
    if (value == null) {
      if (attributes != null) {
        attributes.remove(propName);
      }
      return;
    }
    if (attributes == null) attributes = new Hashtable<String, String>();
    attributes.put(propName, value);
  }

  public final String getProperty (final String propName)
  {
    // Attribute values are stored packed, so multi-line values fit in one attribute; this returns
    // them unpacked.
    return PropertyPackerUtil.unpackMultiLineString(getAttribute(propName));
  }

  public final void putProperty (final String propName, final String value)
  {
    setAttribute(propName, PropertyPackerUtil.packMultiLineString(value));
  }

  public final java.util.Set<String> getPropertyNames ()
  {
    // A snapshot of the names; later changes to attributes do not affect the returned set.
    if (attributes != null) {
      return new java.util.LinkedHashSet<String>(attributes.keySet());
    }      
    return java.util.Collections.emptySet();
  }  
}
