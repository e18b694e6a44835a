package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.view.ProfilePicture;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This represents a system abstraction of an entity that can have certain
 * security, ownership and other relationship with content.  A principal may be a user,
 * a special role or a group of users.
 * <p>
 * A principal has special display data.  An <em>optional</em> account-name
 * is available that is short to simplify secondary display.
 * The full name is the fullest name.  The
 * primary email is one that should be tried first to communicate with the
 * user (if known).
 */
@SDL(tag="principal")
public interface Principal
extends Comparable<Principal>,CacheableObject
{
  /**
   * The type part of a principal encoding. Invalid types keep their raw text so they can still be
   * shown.
   */
  interface ObjectType
  {
    /**
     * @return
     *   The encoding part of this object type.
     */
    String getEncodingPart ();

    public boolean isValid ();

    String getDisplayName ();

    boolean isUser();

    boolean isGroup();

    boolean isRole();
  }

  enum StandardObjectType
  implements ObjectType
  {
    /**
     * Encoding letters are lower case; getObjectType also accepts the upper-case form.
     */
    USER("u"),
    GROUP("g"),
    ROLE("r");

    private final String encodingPart;

    private StandardObjectType(String encodingPart)
    { this.encodingPart = encodingPart; }

    public final String getEncodingPart() {return encodingPart;}

    @Override
    public final boolean isValid() {return true;}

    @Override
    public final String getDisplayName() {
      return name().toLowerCase();
    }

    @Override
    public final boolean isUser() {
      return this==USER;
    }

    // Roles count as groups too
    @Override
    public final boolean isGroup() {
      // True for both GROUP and ROLE, so code that tests isGroup() treats roles as groups.
      return (this==USER) ? false : true;
    }

    @Override
    public final boolean isRole() {
      return this==ROLE;
    }
  } // ObjectTypes

  @VisibleForTesting
  final class InvalidObjectType
  implements ObjectType
  {
    private final String encodingPart;

    /**
     * Private, so invalid types are created only by getObjectType.
     */
    private InvalidObjectType(final String encodingPart)
    { this.encodingPart = encodingPart; }

    public final String getEncodingPart() {return encodingPart;}

    @Override
    public final boolean isValid() {return false;}

    /**
     * Shows the unrecognised text itself, since an invalid type has no name of its own.
     */
    @Override
    public final String getDisplayName() {return encodingPart;}

    @Override
    public final boolean isUser() {return false;}

    @Override
    public final boolean isGroup() {return false;}

    @Override
    public final boolean isRole() {return false;}
  } // InvalidObjectType

  /**
   * @param objectTypeName
   *   A type name, trimmed before matching.
   *
   * @return
   *   The corresponding object type or an invalid object type if the text is not a valid object type.
   */
  static ObjectType getObjectType(String objectTypeName) {
    // Null and whitespace-only input become "", which gives an invalid type with empty text
    // instead of throwing.
    objectTypeName = StringUtils.trimToEmpty(objectTypeName);
    final ObjectType ret;
    switch(objectTypeName) {
      case "u": case "U": ret = StandardObjectType.USER; break;
      case "g": case "G": ret = StandardObjectType.GROUP; break;
      case "r": case "R": ret = StandardObjectType.ROLE; break;
      default:
        // A new object is created on every call, so invalid types must be compared by
        // getEncodingPart(), not by identity.
        ret = new InvalidObjectType(objectTypeName);
        break;
    }

    return ret;
  }

  /**
   * Sorts by name ignoring case; a null name throws during comparison.
   */
  Comparator<Principal> NAME_ASCENDING_ORDER_COMPARATOR = Comparator.comparing(Principal::getName,String.CASE_INSENSITIVE_ORDER);

  /* Marker dates */

  Date NEVER_REFRESHED = new Date(0L);

  /**
   * This can be used for display in lists and writing short forms of principals.
   *
   * @return
   *   Valid traction encoding starting with prefix character or
   *   <code>null</code> if this is an invalid principal.
   */
  public @SDL(includePaths="principal") String getEncoding();

  /**
   * @return
   *   If further parsing of the {@link #getEncoding()} is ever needed.
   */
  @SDL(ignore=true)
  public PrincipalEncodingParts getEncodingParts();

  /**
   * @return
   *   <code>true</code> if the object is valid.
   ** @see ObjectType#isValid() */
  @SDL(includePaths="principal")
  public boolean isValid();

  /**
   * @return
   *   <code>true</code> if this principal represents a group
   *
   * @see ObjectType#isGroup()
   */
  @SDL(includePaths="principal")
  public boolean isGroup();

  /**
   * @return
   *   <code>true</code> if this principal represents a user
   *
   * @see ObjectType#isUser()
   */
  @SDL(ignore=true)
  public boolean isUser();

  /**
   * Starts with an empty visited set so that cycles in group membership do not recurse without
   * end.
   */
  @SDL(ignore=true)
  default boolean contains(Principal other) {return contains(other,new HashSet<>());}

  @SDL(ignore=true)
  public boolean contains (Principal other,Set<Object> alreadyChecked);

  /**
   * @return
   *   The principal name for this display.
   *
   *   @see #getPrimaryEmailAddress(Context)
   */
  @SDL(includePaths="principal")
  public String getName();

  /**
   * @return
   *   principal name without domain; by default the {@link #getName() name}.
   */
  @SDL(includePaths="principal")
  default public String getLocalName() {
    return getName();
  }

  /**
   * @return
   *   Return primary ID.  The primary ID is a unique identifier
   *   that identifies this principal.
   */
  @SDL(includePaths="principal")
  public String getId();

  /**
   * Return the type of object that this principal represents.
   *
   * @return
   *   Object type
   */
  @SDL(ignore=true)
  public ObjectType getObjectType();

  /**
   * Return the summary type of object that this principal represents.
   *
   * @return
   *   Summary principal type.
   */
  @SDL(includePaths="principal")
  public PrincipalType getType();

  /**
   * @return
   *   Return the principal name as single-line for display.
   */
  @SDL(includePaths="principal")
  public String getDisplayName();

  /**
   * @return
   *   Encoding, display name, group flag ("t"/"f"), ID, account name and
   *   primary email address of this principal.
   */
  @SDL(ignore=true)
  default public String[] toArray(Context ctx) {
    // Fixed positions: encoding, display name, "t"/"f" group flag, ID, account name, primary
    // email. Callers read by index, so keep this order.
    String[] ret = {getEncoding(),getDisplayName(),isGroup() ? "t" : "f",getId(),getAccountName(),
        getPrimaryEmailAddress(ctx)
    };
    return ret;
  }

  /**
   * Collect the members that this group has.
   *
   * @param ctx
   *   Context of group to find.
   *
   * @param result
   *   Target collection for results.
   */
  @SDL(ignore=true)
  public void getMembers (Context ctx, Collection<? super Principal> result);

  /**
   * @return
   *   Approximate number of members.
   */
  @Beta
  @SDL(ignore=true)
  public int getApproximateMemberCount (Context ctx);

  /**
   * Collect the groups that this user or group is a member
   * of.
   *
   * @param ctx
   *   Context in which to find membership.
   *
   * @param result
   *   The collection into which the groups are stored.
   */
  @SDL(ignore=true)
  public void getMemberOf (Context ctx, Collection<? super Principal> result);

  /**
   * Return all the details about the given object.
   *
   * @param ctx
   *   Traction context
   * @param target
   *   Map built up with details.
   */
  @SDL(ignore=true)
  public void getDetails (Context ctx, Map<String,String> target);

  /**
   * The principal can add to the user profile property data.
   *
   * @param ctx
   *   Traction context
   * @param target
   *   Target for the properties
   */
  @SDL(ignore=true)
  public void addUserProfileDetails (Context ctx, GetPutProperty target);

  /**
   * @return
   *   The traction user object for this principal or <code>null</code>.
   */
  @SDL(tag="user",includePaths="principal",excludePaths="user.principal")
  public User getTractionUser ();

  /**
   * True exactly when a traction user object is present.
   */
  @SDL(tag="hasuser",includePaths="principal")
  default public boolean hasTractionUser()
  {return getTractionUser()==null ? false : true;}

  /**
   * @return
   *   Return the account name for this object in a directory in a
   *   short form.
   */
  @SDL(includePaths="principal")
  public String getAccountName();

  /**
   * @return
   *   Return the name of the default attribute from which the {@link #getAccountName()}
   *   value can be generated.
   */
  @SDL(includePaths="principal")
  public String getDefaultAccountName();

  /**
   * @return
   *   The full name of a person or group.
   */
  @SDL(includePaths="principal")
  public String getFullName();

  /**
   * The primary email is the first one for trying to contact a user.
   *
   * @param ctx
   *   Context in which request is being made.
   *
   * @return
   *   First of the {@link #getEmailAddresses(Context) email addresses} or empty string if unknown.
   */
  @SDL(includePaths="principal")
  default public String getPrimaryEmailAddress(Context ctx) {
    final Set<String> emailAddresses=getEmailAddresses(ctx);
    // Calls getEmailAddresses a second time instead of using the value already fetched; a null set
    // gives "", and an empty set also gives "".
    return (emailAddresses==null) ? "" : Iterables.getFirst(getEmailAddresses(ctx),"");
  }

  @SDL(ignore=true)
  default Set<String> getEmailAddresses(Context ctx) {return ImmutableSet.of();}

  /**
   * @return
   *   <code>true</code> if the member is visible to other non-admin users.
   */
  @SDL(ignore=true)
  public boolean isVisible(Context ctx);

  /**
   * @param ctx
   *   Context in which to perform security
   * @param group
   *   Group to check membership visibility for.
   *
   * @return
   *   <code>true</code> if this principal is a visible member of the group.
   *
   * @see #isVisible(Context)
   */
  @SDL(ignore=true)
  public boolean isVisibleMemberOf(Principal group,Context ctx);

  /**
   * @param ctx
   *   Context in which to perform security
   *
   * @return
   *   <code>true</code> if the members are visible.
   *
   * @see #isVisible(Context)
   */
  @SDL(ignore=true)
  public boolean isVisibleMembers(Context ctx);

  /**
   * -1 marks the size as unknown for caching.
   */
  @Override
  @SDL(ignore=true)
  default long bytesize () {return -1L;}


// -----------------------------------------------------------------------------
// Additional non-cached methods
// -----------------------------------------------------------------------------

  /**
   * Requests that the object be preloaded.
   *
   * @param tracker
   *   Tracker for counting entries
   */
  @SDL(ignore=true)
  public void preload (PrincipalCacheFiller.Tracker tracker);

  /**
   * Request that the object refresh all its details.
   *
   * @param tracker
   *   Tracker for counting entries
   */
  @SDL(ignore=true)
  public void refresh (PrincipalCacheFiller.Tracker tracker);

  /**
   * @return
   *   The date when the object was most recently refreshed.
   */
  @SDL(includePaths="principal")
  public Date getLastRefreshed();

  /**
   * Perform a check to ensure that the principal can map correctly
   * to a user.
   *
   * @param user
   *   User
   *
   * @throws IllegalPrincipalUserMappingException
   */
  @SDL(ignore=true)
  public void checkValidForUserX (User user)
  throws IllegalPrincipalUserMappingException;

  /**
   * @return
   *   The project containing this principal or <code>null</code>.
   */
  @SDL(includePaths="principal")
  default public Project getContainingProject () {return null;}

  /**
   * @return
   *   <code>true</code> if user supplied credentials can be checked; groups cannot.
   */
  @SDL(tag="cancheckusersuppliedcredentials",includePaths="principal")
  default public boolean canCheckUserSuppliedCredentials()
  { return isGroup() ? false : true; }

  /**
   * Return the profile picture.
   *
   * @param ctx
   *   Calling context.
   * @param displayType
   *   Type of image to fetch.
   *
   * @return
   *   The {@link ProfilePicture}.
   *
   * @throws AuthenticationException
   *   If authentication fails.
   * @throws IOException
   *   For general I/O errors retrieving image.
   */
  @SDL(ignore=true)
  public ProfilePicture getProfilePicture (Context ctx, ProfilePicture.DisplayType displayType)
  throws AuthenticationException,IOException;

  /**
   * Return any searches for retrieving users when migrating the
   * principal.
   *
   * @return
   *   Set of migration searches.
   */
  @SDL(ignore=true)
  public Set<String> getMigrationSearches(Context ctx);

  /**
   * @return
   *   <code>true</code> if the principal type is external.
   *
   * @see #isNative()
   */
  @SDL(ignore=true)
  default public boolean isExternal() {return getType().isExternal();}

  /**
   * @return
   *   <code>true</code> if the principal type is native.
   *
   * @see #isExternal()
   */
  @SDL(ignore=true)
  default public boolean isNative() {return getType().isNative();}

  @SDL(ignore=true)
  public Permissions getPermissions ();
}
