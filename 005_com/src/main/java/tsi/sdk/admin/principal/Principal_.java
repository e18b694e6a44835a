/*
 * Abstract base for security principals that wraps a non-blank encoding together with a principal
 * type, an id that is null for invalid principals, and an internal object type. Equality, hashing
 * and sorting all go through the encoding, and the type decides whether case matters. Metadata
 * such as group membership is read through getOrLoadMetadata: fresh in-memory data first, then the
 * persisted journal, then the identity source, with every new fetch written back. Visibility,
 * details, e-mail addresses and profile pictures are gated by the context's security manager.
 * Subclasses plug in by overriding the no-op hooks for members, preload, refresh and backing data,
 * while the final preload and refresh methods decide when those hooks run.
 */
package tsi.sdk.admin.principal;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.IllegalPrincipalUserMappingException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.admin.PrincipalMetadataCollectionType;
import com.bralatix.sdk.admin.PrincipalMetadataTracker;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.cache.PersistedObject;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.ProfilePicture;

import core.traction.Engine;
import core.traction.journal.admin.EntityProfilePictureManager;
import core.traction.journal.admin.PrincipalProfilePictureManagerAdapter;
import core.traction.journal.admin.ProfilePictureManager;
import core.traction.journal.atom.User_;
import core.traction.sdk.admin.DefaultPrincipalMetadataCollection;
import core.traction.sdk.admin.SimplePrincipalMetadataTracker;
import core.traction.sdk.view.SimplePrincipalProfilePicture;

import java.io.IOException;
import java.time.Duration;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.ProfileServlet;
import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.cache.CacheManager;
import tsi.cache.CacheableClass;
import tsi.cache.CacheableClasses;
import tsi.cache.CreateInstance;
import tsi.cache.PrincipalKey;
import tsi.config.ConfigurationManager;
import tsi.sdk.admin.DefaultPrincipalEncodingParts;
import tsi.sdk.props.GroupsProperty;
import tsi.sdk.props.ProfilePictureProperty;
import tsi.util.ThreadLocalData_;

/**
 * This class wraps a Principal (identity) encoding to provide additional functionality.
 */
public abstract class Principal_ implements Principal
{
  /**
   * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000. Used by profileDetailsMissingOrExpired
   * as the expiry age for stored profile details.
   */
  public static final long DEFAULT_MAX_PROFILE_AGE = 24 * 3600 * 1000;
  /**
   * Half of DEFAULT_MAX_PROFILE_AGE, which is 43,200,000 ms or twelve hours.
   */
  public static final long DEFAULT_MAX_PROFILE_AGE_ERROR = DEFAULT_MAX_PROFILE_AGE / 2;

  /**
   * Process-wide freshness cutoff shared by all principals and threads. It is set through
   * setRequestedFreshness and read by getRequestedFreshness for non-test principals. Volatile, so
   * a new cutoff is visible to other threads without locking. Null means any cached data counts as
   * fresh.
   */
  private static volatile Date currentRequestedFreshness;

  /**
   * Required; the constructor rejects null. Its encodingIsCaseSensitive() decides how equals and
   * hashCode treat the encoding.
   */
  protected final PrincipalType type;
  protected final String id; // null when the principal is not valid
  /**
   * Internal classification; callers outside see only its published type. The constructor rejects
   * null and restricts EVERYONE and GUEST to the built-in subclasses.
   */
  protected final ObjectTypeImpl objectType;
  protected final String encoding; // Never blank

  // Metadata that can be persisted for a principal and reloaded later.
  @Beta
  public static interface MetadataObject extends PersistedObject
  {
    @Override
    public Date getLastRefreshed();
    /**
     * Writes the object's state into props so that a matching load method can rebuild it from the
     * persisted collection.
     */
    public void save(GetPutProperty props);
    /**
     * Rough memory estimate of the object.
     */
    public int getApproximateByteSize();
  }

  /**
   * Metadata listing the groups and roles a principal belongs to, with the time it was refreshed.
   */
  @Beta
  public static final class MemberOfGroupAndRoleIds implements MetadataObject
  {
    private static final String PROP_NAME_GROUP_IDS = "group_ids";
    private static final String PROP_NAME_ROLE_IDS = "role_ids";

    private final ImmutableSet<String> groupIds;
    private final ImmutableSet<String> roleIds;
    private final long lastRefreshed;

    /**
     * Rebuilds the object from a persisted collection. Returns null when no group_ids property
     * exists, so a collection that was never saved by save() is treated as absent. The timestamp
     * comes from the collection's last-updated time, so freshness reflects when the data was
     * persisted, not when it was loaded.
     */
    public static final MemberOfGroupAndRoleIds load(PrincipalMetadataCollection memberOfData)
    {
      GetProperty memberOfProps = memberOfData.asGetProperty();
      if (!memberOfProps.hasProperty(PROP_NAME_GROUP_IDS))
      {
        return null;
      }

      ImmutableSet<String> groupIds = ImmutableSet.copyOf(SimpleProperties.loadSet(memberOfProps, PROP_NAME_GROUP_IDS));
      ImmutableSet<String> roleIds = ImmutableSet.copyOf(SimpleProperties.loadSet(memberOfProps, PROP_NAME_ROLE_IDS));
      return new MemberOfGroupAndRoleIds(groupIds, roleIds, memberOfData.getLastUpdated().getTime());
    }

    /**
     * Stamps the new object with the current time, which marks data freshly fetched from the
     * identity source.
     */
    public MemberOfGroupAndRoleIds(ImmutableSet<String> memberOfGroupIds, ImmutableSet<String> memberOfRoleIds)
    {
      this(memberOfGroupIds, memberOfRoleIds, System.currentTimeMillis());
    }

    public MemberOfGroupAndRoleIds(ImmutableSet<String> groupIds, ImmutableSet<String> roleIds, long lastRefreshed)
    {
      this.groupIds = groupIds;
      this.roleIds = roleIds;
      this.lastRefreshed = lastRefreshed;
    }

    @Override
    public final Date getLastRefreshed()
    { return new Date(lastRefreshed); }

    @Override
    public final void save(GetPutProperty props)
    {
      SimpleProperties.saveListSingleProperty(props, PROP_NAME_GROUP_IDS, groupIds, true, false);
      SimpleProperties.saveListSingleProperty(props, PROP_NAME_ROLE_IDS, roleIds, true, false);
    }

    @Override
    public final int getApproximateByteSize()
    {
      // A fixed 4 is added for each set and 8 for the long timestamp. For example, two sets of
      // estimated sizes 100 and 50 give 4 + 100 + 4 + 50 + 8 = 166.
      return 4 + JavaUtil.getApproximateInternalByteSize(groupIds)
             + 4 + JavaUtil.getApproximateInternalByteSize(roleIds)
             + 8;
    }

    public final ImmutableSet<String> getGroupIds()
    { return groupIds; }

    public final ImmutableSet<String> getRoleIds()
    { return roleIds; }
  }

  /**
   * Metadata listing the member group ids and member user ids of a group, with the time it was
   * refreshed.
   */
  @Beta
  public static final class GroupMemberIds implements MetadataObject
  {
    private static final String PROP_NAME_GROUP_IDS = "group_ids";
    private static final String PROP_NAME_USER_IDS = "user_ids";

    private final ImmutableSet<String> groupIds;
    private final ImmutableSet<String> userIds;
    private final long lastRefreshed;

    /**
     * Same scheme as MemberOfGroupAndRoleIds.load: a missing group_ids property means no usable
     * data, and null is returned.
     */
    public static final GroupMemberIds load(PrincipalMetadataCollection membersData)
    {
      GetProperty membersProps = membersData.asGetProperty();
      if (!membersProps.hasProperty(PROP_NAME_GROUP_IDS))
      {
        return null;
      }

      ImmutableSet<String> groupIds = ImmutableSet.copyOf(SimpleProperties.loadSet(membersProps, PROP_NAME_GROUP_IDS));
      ImmutableSet<String> userIds = ImmutableSet.copyOf(SimpleProperties.loadSet(membersProps, PROP_NAME_USER_IDS));
      return new GroupMemberIds(groupIds, userIds, membersData.getLastUpdated().getTime());
    }

    /**
     * Timestamps the new object with the current time.
     */
    public GroupMemberIds(ImmutableSet<String> groupIds, ImmutableSet<String> userIds)
    {
      this(groupIds, userIds, System.currentTimeMillis());
    }

    public GroupMemberIds(ImmutableSet<String> groupIds, ImmutableSet<String> userIds, long lastRefreshed)
    {
      this.groupIds = groupIds;
      this.userIds = userIds;
      this.lastRefreshed = lastRefreshed;
    }

    @Override
    public final Date getLastRefreshed()
    {
      // The sentinel -1 stands for data that was never refreshed. It maps to the shared
      // NEVER_REFRESHED date instead of a date built from -1.
      if (lastRefreshed == -1L) { return Principal_.NEVER_REFRESHED; }
      return new Date(lastRefreshed);
    }

    @Override
    public final void save(GetPutProperty props)
    {
      SimpleProperties.saveListSingleProperty(props, PROP_NAME_GROUP_IDS, groupIds, true, false);
      SimpleProperties.saveListSingleProperty(props, PROP_NAME_USER_IDS, userIds, true, false);
    }

    @Override
    public final int getApproximateByteSize()
    {
      return 4 + JavaUtil.getApproximateInternalByteSize(groupIds)
             + 4 + JavaUtil.getApproximateInternalByteSize(userIds)
             + 8;
    }

    public final Set<String> getGroupIds()
    { return groupIds; }

    public final Set<String> getUserIds()
    { return userIds; }
  }

  /**
   * Invalid placeholder principal returned by createInvalidDuplicate. It takes its type, id and
   * encoding from the duplicated principal in the exception, so it equals that principal by
   * encoding while reporting itself invalid, non-group and without members.
   */
  private static final class DuplicatePrincipal extends Principal_
  {
    private final DuplicatePrincipalMappingException error;

    private DuplicatePrincipal(DuplicatePrincipalMappingException error)
    { super(error.getDuplicated().getType(), error.getDuplicated().getId(), ObjectTypeImpl.USER, error.getDuplicated().getEncoding()); this.error = error; }

    @Override
    public final boolean isValid()
    { return false; }

    @Override
    public final boolean isGroup()
    { return false; }

    @Override
    public final boolean contains(Principal p, Set<Object> skip)
    { return false; }

    @Override
    public final String getName()
    { return error.getDuplicated().getName(); }

    @Override
    public final String getDisplayName()
    { return error.getDuplicated().getDisplayName(); }

    @Override
    public final String getDefaultAccountName()
    { return null; }

    /**
     * Shows the mapped user's name and id only when that user is valid, and always appends the
     * exception message so that administrators can see why the mapping was rejected.
     */
    @Override
    public final void getDetails(Context context, Map<String, String> details)
    {
      details.put(i18n.core("acladmin_display_principal_type_label"), i18n.core("acladmin_display_principal_user_type", new String[]{this.getType().getDisplayName()}));
      User_ user = error.getUser();
      if (user.isValid())
      {
        details.put(i18n.core("acladmin_display_traction_user_name_label"), user.getName());
        details.put(i18n.core("acladmin_display_traction_user_id_label"), String.valueOf(user.getId()));
      }
      details.put(i18n.core("Error"), error.getMessage());
    }

    /**
     * Uses the user carried by the exception instead of looking one up through the permissions
     * cache.
     */
    @Override
    protected final User_ tractionUser()
    { return error.getUser(); }
  }

  /**
   * Internal object kinds. Declaration order matters, because compareTo falls back to this enum's
   * natural order when two principals differ in kind: EVERYONE sorts first and INVALID last.
   */
  public static enum ObjectTypeImpl
  {
    /** EVERYONE represents anyone at all; published as GROUP */
    EVERYONE(Principal.StandardObjectType.GROUP),
    /** GUEST represents the built-in accounts; published as USER */
    GUEST(Principal.StandardObjectType.USER),
    /** GROUP represents a principal known to represent a group */
    GROUP(Principal.StandardObjectType.GROUP),
    /** GROUP_PLACEHOLDER is published as GROUP */
    GROUP_PLACEHOLDER(Principal.StandardObjectType.GROUP),
    /**
     * Roles are published as ROLE and, like groups, are subject to the group visibility check in
     * isVisible.
     */
    ROLE(Principal.StandardObjectType.ROLE),
    /** USER represents a principal who if it identifies anything is a user */
    USER(Principal.StandardObjectType.USER),
    /**
     * Published type is null, because an invalid principal has no public object type.
     */
    INVALID(null);

    private final Principal.ObjectType associatedType;

    /**
     * Maps a public object type to an internal one. Null or invalid input gives INVALID, and the
     * standard GROUP, ROLE and USER map one to one. Any other implementation falls back to USER.
     * EVERYONE, GUEST and GROUP_PLACEHOLDER are never returned from here.
     */
    public static final ObjectTypeImpl get(Principal.ObjectType objectType)
    {
      if (objectType == null || !objectType.isValid())
      {
        return INVALID;
      }
      else if (objectType instanceof Principal.StandardObjectType)
      {
        switch ((Principal.StandardObjectType)objectType)
        {
        case GROUP:
          return GROUP;
        case ROLE:
          return ROLE;
        case USER:
        default:
          return USER;
        }
      }
      else
      {
        // Default to treating it as user.
        return USER;
      }
    }

    ObjectTypeImpl(Principal.ObjectType associatedType)
    { this.associatedType = associatedType; }

    public final Principal.ObjectType getPublishedType()
    { return associatedType; }
  }

  public static final PrincipalMetadataTracker metadataTracker()
  { return SimplePrincipalMetadataTracker.getInstance(); }

  /**
   * Delegates to the thread-local store and passes the external-identity debug channel for its
   * logging.
   */
  public static final <T> T getThreadLocalCachedValue(String dataKey, Class<T> dataType)
  { return ThreadLocalData_.getThreadLocalCachedValue(dataKey, dataType, Debug.extidentity); }

  /**
   * Like getThreadLocalCachedValue, but runs loader to fill the thread-local cache when no value
   * is present.
   */
  public static final <T> T getOrLoadThreadLocalCachedValue(String dataKey, Class<T> dataType, Supplier<? extends T> loader)
  { return ThreadLocalData_.getOrLoadThreadLocalCachedValue(dataKey, dataType, loader, Debug.extidentity); }

  /**
   * Looks the collection type up by name in the configured user directories.
   */
  public static final PrincipalMetadataCollectionType getPrincipalMetadataCollectionType(String name)
  { return ConfigurationManager.getUserDirectories().getPrincipalMetadataCollectionType(name); }

  /**
   * Decides whether data stamped lastRefresh fails the requested cutoff. A null lastRefresh always
   * needs a refresh, and a null cutoff accepts any existing data. For example, data from 10:00
   * with a cutoff of 11:00 needs a refresh, while data from exactly 11:00 does not.
   */
  public static final boolean needsRefresh(Date lastRefresh, Date requestedFreshness)
  {
    if (lastRefresh == null)
    {
      return true;
    }
    if (requestedFreshness == null)
    {
      return false;
    }

    if (lastRefresh.equals(requestedFreshness) || lastRefresh.after(requestedFreshness))
    {
      return false;
    }

    return true;
  }

  public static final Principal visitor()
  { return Visitor.getInstance(); }

  public static final Principal owner()
  { return Owner.getInstance(); }

  public static final Principal superuser()
  { return Superuser.getInstance(); }

  // Built-in accounts map to their fixed principals; other ids map to their Traction user encoding
  public static final Principal tractionUser(int userId)
  {
    switch (userId)
    {
    case -1:
      return visitor();
    case -69:
      return owner();
    case -126:
      return superuser();
    default:
      return create(TractionUser.getEncodingForId(userId));
    }
  }

  /**
   * Builds the system user encoding, so "abc" gives "system:u:abc".
   */
  public static final String tractionSystemUserPrincipalEncoding(String systemId)
  { return "system:u:" + systemId; }

  /**
   * Group counterpart of the system user encoding: "abc" gives "system:g:abc".
   */
  public static final String tractionSystemGroupPrincipalEncoding(String systemId)
  { return "system:g:" + systemId; }

  /**
   * Delegates with a null directory, so the default principal-creation directory parses the
   * encoding.
   */
  public static Principal create(String encoding)
  { return create(null, encoding); }

  /**
   * Wraps the exception in an invalid DuplicatePrincipal instead of throwing, so callers can still
   * list and describe the conflicting principal.
   */
  public static Principal createInvalidDuplicate(DuplicatePrincipalMappingException dpme)
  { return new DuplicatePrincipal(dpme); }

  public static Principal create(UserDirectory userDirectory, String encoding)
  {
    // If we don't know the directory, use the default one for principal creation
    if (userDirectory == null)
    {
      userDirectory = AuthProvider.getDefaultUserDirectoryForPrincipalCreation();
    }
    // The chosen directory parses the encoding and decides which concrete principal subclass is
    // returned.
    return userDirectory.createPrincipal(encoding);
  }

  /**
   * The returned function passes userDirectory on each call. A null directory therefore resolves
   * to the default directory at each call, not once when the function is created.
   */
  public static final Function<String, Principal> creator(UserDirectory userDirectory)
  { return (pe) -> create(userDirectory, pe); }

  /**
   * Persists through the shared metadata tracker. IO and runtime failures are logged and reported
   * as false instead of being thrown, so callers must check the result.
   */
  public static final boolean savePrincipalData(PrincipalMetadataCollection data)
  {
    try
    {
      metadataTracker().save(data);
      return true;
    }
    catch (IOException |
           RuntimeException exception)
    {
      // IOException if data persistence failed
      // RuntimeException for cases like unexpected query result
      Debug.logError(exception, "Failed to save principal data " + data);
    }

    return false;
  }

  /**
   * Clears the collection of the given type for the principal. It follows the same contract as
   * savePrincipalData: false after a logged failure.
   */
  public static final boolean removePrincipalData(PrincipalEncodingParts principal, PrincipalMetadataCollectionType type)
  {
    try
    {
      metadataTracker().clear(principal, type);
      return true;
    }
    catch (IOException |
           RuntimeException exception)
    {
      // IOException if data persistence failed
      // RuntimeException for cases like unexpected query result
      Debug.logError(exception, "Failed to remove principal data for " + principal + ", type = " + type + ")");
    }

    return false;
  }

  /**
   * Returns null both when nothing is stored and when loading fails. Failures are only logged, so
   * callers cannot tell the two cases apart.
   */
  public static final PrincipalMetadataCollection loadPrincipalData(String principalTypeId, String principalId, PrincipalMetadataCollectionType type)
  {
    try
    {
      return metadataTracker().load(principalTypeId, principalId, type);
    }
    catch (IOException |
           RuntimeException exception)
    {
      // IOException if data persistence check/retrieval failed
      // RuntimeException for cases like unexpected query result
      Debug.logError(exception, "Failed to load principal data for " + principalTypeId + ", " + principalId + ", type = " + type + ")");
    }

    return null;
  }

  /**
   * Invalid principals short-circuit to null without touching the tracker.
   */
  public static final PrincipalMetadataCollection loadPrincipalData(PrincipalEncodingParts principal, PrincipalMetadataCollectionType type)
  {
    if (!principal.isValid())
    {
      return null;
    }

    try
    {
      return metadataTracker().load(principal, type);
    }
    catch (IOException |
           RuntimeException exception)
    {
      // IOException if data persistence check/retrieval failed
      // RuntimeException for cases like unexpected query result
      Debug.logError(exception, "Failed to load principal data for " + principal + ", type = " + type + ")");
    }
    return null;
  }

  /**
   * Merges changedProperties into the stored collection through the tracker. Returns null for
   * invalid principals or after a logged failure.
   */
  public static final PrincipalMetadataCollection updatePrincipalData(PrincipalEncodingParts principal, PrincipalMetadataCollectionType type, Map<? super String, ?> changedProperties)
  {
    if (!principal.isValid())
    {
      return null;
    }

    try
    {
      return metadataTracker().update(principal, type, changedProperties);
    }
    catch (IOException |
           RuntimeException exception)
    {
      // IOException if data persistence check/retrieval failed
      // RuntimeException for cases like unexpected query result
      Debug.logError(exception, "Failed to update principal data for " + principal + ", type = " + type + ")");
    }
    return null;
  }

  /**
   * Sets the global cutoff used by getOrLoadMetadata and by the preload and refresh checks of all
   * non-test principals.
   */
  public static final void setRequestedFreshness(Date date)
  {
    currentRequestedFreshness = date;
    Debug.logInfo("Requested principal metadata freshness " + date + ".");
  }

  public static final Date getCurrentRequestedFreshness()
  { return currentRequestedFreshness; }

  /**
   * True when no details are stored or when they are older than one day (DEFAULT_MAX_PROFILE_AGE).
   */
  public static final boolean profileDetailsMissingOrExpired(PrincipalMetadataCollection upd)
  { return (upd == null || upd.isExpired(DEFAULT_MAX_PROFILE_AGE)); }

  /**
   * The default picture is the one configured in the visitor user's preferences.
   */
  protected static final ProfilePicture getDefaultProfilePicture(Context context, ProfilePicture.DisplayType displayType)
    throws AuthenticationException, IOException
  { return Engine.atoms.getVisitorUser().getUserPreferences(context).getProfilePicture(displayType); }

  /**
   * Copies the visible, non-blank properties from src into dest under the names that
   * srcPropertyNameMapper returns. A null mapped name skips the property. Visibility is computed
   * once from address-book access and the user's profile-detail permission.
   */
  protected static final void addUserProfileProperties(Context context, GetPutProperty dest, User_ user, GetProperty src, Function<String, String> srcPropertyNameMapper)
  {
    boolean addressBook = context.getSecurityManager().checkAccessAddressBookQ();
    boolean canSeeProfileDetails = user.getPermissions(context).canSeeProfileDetails();
    // One slot for each of org_address0 through org_address5, filled by the switch below in that
    // order.
    String[] address = new String[6];
    for (String propName : src.getPropertyNames())
    {
      String profilePropName = srcPropertyNameMapper.apply(propName);
      if (profilePropName == null)
      {
        continue;
      }
      if (canSeeProperty(profilePropName, addressBook, canSeeProfileDetails))
      {
        String value = src.getProperty(propName);
        if (StringUtils.isNotBlank(value))
        {
          // Address lines are collected and joined into a single org_address property
          switch (profilePropName)
          {
          case "org_address0":
            address[0] = value;
            break;
          case "org_address1":
            address[1] = value;
            break;
          case "org_address2":
            address[2] = value;
            break;
          case "org_address3":
            address[3] = value;
            break;
          case "org_address4":
            address[4] = value;
            break;
          case "org_address5":
            address[5] = value;
            break;
          default:
            dest.putProperty(profilePropName, value);
            break;
          }
        }
      }
    }
    // The collected slots are joined in index order with newlines, so address lines keep their
    // numbered order whatever order src lists them in.
    String addressString = StringUtil.join(address, "\n");
    // An org_address entry is written only when at least one line produced non-blank text.
    if (StringUtils.isNotBlank(addressString))
    {
      dest.putProperty("org_address", addressString);
    }
  }

  /**
   * Location fields, including every name starting with org_address such as org_address3, need
   * both address-book access and profile-detail permission. Every other property needs only
   * profile-detail permission.
   */
  protected static final boolean canSeeProperty(String profilePropertyName, boolean addressBook, boolean canSeeProfileDetails)
  {
    switch (profilePropertyName)
    {
    case "org_address":
    case "org_city":
    case "org_state":
    case "org_country":
    case "org_postalcode":
      return addressBook && canSeeProfileDetails;
    default:
      if (profilePropertyName.startsWith("org_address"))
      {
        return addressBook && canSeeProfileDetails;
      }
      return canSeeProfileDetails;
    }

  }

  /**
   * Validates and stores the four identity parts. The id may be null, which makes the principal
   * invalid. A blank encoding is rejected by checkNotBlankX.
   */
  public Principal_(PrincipalType type, String id, ObjectTypeImpl objectType, String encoding)
  {
    Objects.requireNonNull(type, "PrincipalType");
    Objects.requireNonNull(objectType, "ObjectType");
    StringUtil.checkNotBlankX(encoding, "encoding");
    // EVERYONE is reserved for the Everyone subclass, and the check below reserves GUEST for
    // Visitor, Owner and Superuser. Any other subclass passing these kinds gets
    // IllegalArgumentException.
    if (objectType == ObjectTypeImpl.EVERYONE && !(this instanceof Everyone))
    {
      throw new IllegalArgumentException("Reserved object type EVERYONE.");
    }
    if (objectType == ObjectTypeImpl.GUEST && !(this instanceof Visitor || this instanceof Owner || this instanceof Superuser))
    {
      throw new IllegalArgumentException("Reserved object type GUEST.");
    }
    this.type = type;
    this.id = id;
    this.objectType = objectType;
    this.encoding = encoding;
  }

  @Override
  public boolean isValid()
  { return id != null; }  // id is the only value we treat as reflecting the failure to create a valuable object in the constructor

  @Override
  public PrincipalType getType()
  { return type; }

  @Override
  public String getId()
  { return id; }

  /**
   * Exposes only the published type, so GUEST appears as USER, and EVERYONE and GROUP_PLACEHOLDER
   * appear as GROUP.
   */
  @Override
  public final ObjectType getObjectType()
  { return objectType.getPublishedType(); }

  @Override
  public String getEncoding()
  { return encoding; }

  /**
   * Builds a fresh parts object from this principal on each call. The persistence helpers use it
   * as the key.
   */
  @Override
  public final PrincipalEncodingParts getEncodingParts()
  { return DefaultPrincipalEncodingParts.forPrincipal(this); }

  @Override
  public String getDisplayName()
  { return getName(); }

  /**
   * Compares encodings only; type, id and object type are ignored. Case sensitivity follows this
   * principal's type, so "A" and "a" match when that type's encodings are case-insensitive.
   */
  @Override
  public final boolean equals(Object other)
  {
    if (other instanceof Principal)
    {
      Principal that = (Principal)other;
      if (this.getType().encodingIsCaseSensitive())
      {
        return this.encoding.equals(that.getEncoding());
      }
      else
      {
        return this.encoding.equalsIgnoreCase(that.getEncoding());
      }
    }
    return false;
  }

  /**
   * Matches equals: case-insensitive types hash the lower-cased encoding, so "A" and "a" land in
   * the same bucket.
   */
  @Override
  public final int hashCode()
  {
    if (this.getType().encodingIsCaseSensitive())
    {
      return Objects.hash(this.encoding);
    }
    else
    {
      return Objects.hash(StringUtils.lowerCase(this.encoding));
    }
  }

  /**
   * Orders first by internal object type, then by name case-insensitively, with names starting
   * with "[" placed last. Ties are broken by encoding, so 0 is returned only for equal principals.
   * Principals of other classes always compare as -1.
   */
  @Override
  public int compareTo(Principal that)
  {
    Objects.requireNonNull(that, "other Principal");
    int ret = 0;

    if (that instanceof Principal_)
    {
      Principal_ pthat = (Principal_)that;

      if (this.objectType == pthat.objectType)
      {
        String thisName = this.getName();
        String thatName = pthat.getName();

        // A missing name falls back to the encoding so that sorting can still proceed.
        if (thisName == null)
        {
          thisName = this.getEncoding();
          Debug.log.println("getName() == null for " + this);
        }
        if (thatName == null)
        {
          thatName = pthat.getEncoding();
          Debug.logWarning("getName() == null for " + pthat);
        }

        // Names starting with "[" (shown for unknown principals) are sorted after all other values.
        boolean thisStarts = thisName.startsWith("[");
        // For example, "[missing]" against "alice" gives 1, which places the bracketed name after
        // the plain one.
        boolean thatStarts = thatName.startsWith("[");
        if (thisStarts)
        {
          if (thatStarts)
          {
            ret = String.CASE_INSENSITIVE_ORDER.compare(thisName, thatName);
          }
          else
          {
            ret = 1;
          }
        }
        else
        {
          if (thatStarts)
          {
            ret = -1;
          }
          else
          {
            ret = String.CASE_INSENSITIVE_ORDER.compare(thisName, thatName);
          }
        }
      }
      else
      {
        // Different kinds sort by the declaration order of ObjectTypeImpl, so a GROUP comes before
        // any USER whatever their names.
        ret = this.objectType.compareTo(pthat.objectType);
      }

      // Without this tie-break, a sorted set would merge two distinct principals that share a
      // display name and kind.
      if (ret == 0)
      {
        // We only return 0 for principals with the same name and object type if they are indeed the
        // very same principal.
        if (!this.equals(pthat))
        {
          ret = String.CASE_INSENSITIVE_ORDER.compare(this.encoding, pthat.encoding);

          // Paranoia!
          if (ret == 0)
          {
            // Encodings that differ only by case, with a case-sensitive type, compare as 0 here.
            // A case-sensitive comparison keeps them apart.
            ret = this.encoding.compareTo(pthat.encoding);
          }
        }
      }
    }
    else
    {
      // We don't expect this to happen ever, so just indicate a difference without a comparison.
      ret = -1;
    }

    return ret;
  }

  @Override
  public String toString()
  { return encoding; }

  /**
   * Shows the published type's display name followed by the raw id. The id prints as "null" for
   * invalid principals.
   */
  public String toDisplayString()
  { return getObjectType().getDisplayName() + " " + getId(); }

  /**
   * Public entry point that always enforces member visibility. Internal callers can bypass the
   * check through getMembersInternal.
   */
  @Override
  public final void getMembers(Context context, Collection<? super Principal> results)
  { this.getMembersInternal(context, results, true); }

  /**
   * Collects into a HashSet, so members that are equal by encoding count once. The count is zero
   * for non-groups or when members are not visible.
   */
  @Override
  public final int getApproximateMemberCount(Context context)
  {
    Set<Principal> members = new HashSet<>();
    this.getMembersInternalForMemberCount(context, members);
    return members.size();
  }

  /**
   * Group membership is listed only when this principal is visible in the context. Otherwise
   * results is left unchanged.
   */
  @Override
  public void getMemberOf(Context context, Collection<? super Principal> results)
  {
    if (isVisible(context))
    {
      GroupsProperty.getTractionGroupsMemberOf(context, this, results);
    }
  }

  /**
   * Dispatches to group details, to details for a user with a mapped account, or to details for a
   * user principal with no account.
   */
  @Override
  public void getDetails(Context context, Map<String, String> details)
  {
    if (isGroup())
    {
      this.getDetailsForGroup(context, details);
    }
    else
    {
      User_ user = tractionUser();
      if (user == null)
      {
        this.getDetailsForUserPrincipalWithNoAccount(context, details);
      }
      else
      {
        this.getDetailsForUser(context, details, user);
      }
    }
  }

  /**
   * Only valid user principals get profile details. The default implementation adds nothing.
   */
  @Override
  public void addUserProfileDetails(Context context, GetPutProperty dest)
  {
    if (this.isUser() && this.isValid())
    {
      this.addUserProfileDetailsImpl(context, dest, tractionUser());
    }
  }

  /**
   * Returns null for test principals and groups. Otherwise it returns the mapped user from
   * tractionUser(), which can itself be null.
   */
  @Override
  public final User getTractionUser()
  {
    if (!this.isForTesting() && !this.isGroup())
    {
      return tractionUser();
    }
    else
    {
      return null;
    }
  }

  @Override
  public String getAccountName()
  {
    // Prefers the mapped user's account name and falls back to the subclass default, which may be
    // null.
    User user = this.getTractionUser();
    return (user != null) ? user.getName() : this.getDefaultAccountName();
  }

  @Override
  public String getFullName()
  { return null; }

  /**
   * Address-book access gates every subclass's e-mail addresses. Without it the result is always
   * empty, whatever getEmailAddressesImpl would return.
   */
  @Override
  public final Set<String> getEmailAddresses(Context context)
  {
    if (context.getSecurityManager().checkAccessAddressBookQ())
    {
      return getEmailAddressesImpl();
    }
    else
    {
      return ImmutableSet.of();
    }
  }

  /**
   * Override point; the base has no addresses.
   */
  public Set<String> getEmailAddressesImpl()
  { return ImmutableSet.of(); }

  /**
   * Groups and roles, including EVERYONE and GROUP_PLACEHOLDER, which publish as GROUP, need the
   * group visibility check. User-kind principals are always visible.
   */
  @Override
  public boolean isVisible(Context context)
  {
    switch (this.getObjectType())
    {
    case Principal.StandardObjectType.GROUP:
    case Principal.StandardObjectType.ROLE:
      return testGroupVisibleDefault(context);
    default:
      return true;
    }
  }

  @Override
  public boolean isVisibleMemberOf(Principal wantedMemberOf, Context context)
  { return isVisible(context); }

  /**
   * Members are visible only to server administrators or to administrators of the containing
   * project.
   */
  @Override
  public boolean isVisibleMembers(Context context)
  {
    TractionSecurityManager security = context.getSecurityManager();
    if (security.checkServerAdminQ() || security.checkAdminQ(getContainingProject()))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Runs the subclass preload hook only when needsPreload says so. Cache wrappers always run it
   * but are not logged.
   */
  @Override
  public final void preload(PrincipalCacheFiller.Tracker tracker)
  {
    if (this.needsPreload(tracker))
    {
      if (!this.isCacheWrapper())
      {
        Debug.auth.println("Preloading ", this);
      }
      this.doPreload(tracker);
    }
  }

  /**
   * Runs the subclass refresh hook only when backing data exists and may be stale.
   */
  @Override
  public final void refresh(PrincipalCacheFiller.Tracker tracker)
  {
    if (this.needsRefresh(tracker))
    {
      if (!this.isCacheWrapper())
      {
        Debug.auth.println("Refreshing ", this);
      }
      this.doRefresh(tracker);
    }
  }

  /**
   * The base reports itself as refreshed now. mayBeOutOfDate therefore stays false unless the
   * requested cutoff lies in the future.
   */
  @Override
  public Date getLastRefreshed()
  { return new Date(); }

  /**
   * The base only rejects groups; subclasses may add further rules.
   */
  @Override
  public void checkValidForUserX(User user) throws IllegalPrincipalUserMappingException
  { checkUserNotGroupX(); }

  /**
   * A valid custom picture with stored data is returned after a permission check. In every other
   * case, the visitor's default picture is returned without any check.
   */
  @Override
  public final ProfilePicture getProfilePicture(Context context, ProfilePicture.DisplayType displayType) throws AuthenticationException, IOException
  {
    ProfilePictureProperty custom = getCustomProfilePicture();
    if (custom != null && custom.isValid())
    {
      // Fall back to the default picture when the custom picture has no stored data
      ProfilePictureManager.StoredPicture pic = custom.getStoredPicture();
      if (pic == null)
      {
        return getDefaultProfilePicture(context, displayType);
      }
      else
      {
        this.checkSeeCustomProfilePicturePermissionX(context, displayType);
        // Version id is turned into its string form for the picture wrapper.
        return new SimplePrincipalProfilePicture(custom.getVersion(displayType), this, NativeTypeConversion.longToString(custom.getVersionId()));
      }
    }
    else
    {
      return getDefaultProfilePicture(context, displayType);
    }
  }

  /**
   * The builder drops duplicates, so a value found by several routes, such as an account name
   * equal to the name, appears once.
   */
  @Override
  public Set<String> getMigrationSearches(Context context)
  {
    // Collects the names and email addresses that can be used to match this principal to an external one.
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();

    if (this.isUser())
    {
      User user = this.getTractionUser();
      if (user != null)
      {
        builder.add(user.getName());
      }
    }

    String name = this.getName();
    if (StringUtils.isNotBlank(name))
    {
      builder.add(name);
    }

    String displayName = this.getDisplayName();
    // The display name is added only when it differs, ignoring case, from both the name and the
    // id, so "Alice" is skipped when the name is "alice".
    if (StringUtils.isNotBlank(displayName) && !StringUtils.equalsAnyIgnoreCase(displayName, name, this.getId()))
    {
      builder.add(displayName);
    }

    if (this.isUser())
    {
      String accountName = this.getAccountName();
      if (StringUtils.isNotBlank(accountName))
      {
        builder.add(accountName);
      }
      String defaultName = this.getDefaultAccountName();
      if (StringUtils.isNotBlank(defaultName))
      {
        builder.add(defaultName);
      }

      // getTractionUser returns the result of tractionUser(), which is typed User_, so this cast
      // holds for every principal.
      User_ user_ = (User_)this.getTractionUser();
      if (user_ != null)
      {
        builder.addAll(user_.getUserDataInterpreter().getEmailAddresses().getLocal());
      }
    }

    // E-mail addresses for external types still go through getEmailAddresses, so they are added
    // only with address-book access.
    if (this.getType().isExternal())
    {
      Set<String> emailAddresses = this.getEmailAddresses(context);
      builder.addAll(emailAddresses);
    }

    return builder.build();
  }

  /**
   * Non-groups never add members. With enforcePermissions false, the visibility check is skipped
   * and the flag is passed on to the subclass implementation.
   */
  public final void getMembersInternal(Context context, Collection<? super Principal> results, boolean enforcePermissions)
  {
    if (this.isGroup())
    {
      if (!enforcePermissions || this.isVisibleMembers(context))
      {
        this.getMembersInternalImpl(context, results, enforcePermissions);
      }
    }
  }

  /**
   * Always enforces member visibility, so counts never reveal hidden members.
   */
  public final void getMembersInternalForMemberCount(Context context, Set<Principal> members)
  {
    if (this.isGroup() && this.isVisibleMembers(context))
    {
      this.getMembersInternalForMemberCountImpl(context, members);
    }
  }

  /**
   * Override point; the base offers no members.
   */
  public Set<Principal> getAvailableMembersInternal()
  { return ImmutableSet.of(); }

  /**
   * Only user principals are checked. A mapped user goes through the profile servlet's picture
   * permission check, and any failure surfaces as AuthenticationException.
   */
  public final void checkSeeCustomProfilePicturePermissionX(Context context, ProfilePicture.DisplayType displayType) throws AuthenticationException
  {
    if (this.isUser())
    {
      User user = this.getTractionUser();
      if (user != null)
      {
        ProfileServlet.checkProfilePicturePermissionX(context, (User_)user, displayType);
      }
      else
      {
        // Without an associated user, require address book access to see the picture
        context.getSecurityManager().checkAccessAddressBookX();
      }
    }
  }

  /**
   * Cache wrappers are always preloaded. Other principals preload under the same conditions as a
   * refresh.
   */
  protected final boolean needsPreload(PrincipalCacheFiller.Tracker tracker)
  {
    if (this.isCacheWrapper())
    {
      // A cache wrapper always needs to be preloaded
      return true;
    }
    else
    {
      return this.needsRefresh(tracker);
    }
  }

  /**
   * Both conditions are needed: backing data to refresh, and last-refreshed time older than the
   * tracker's cutoff. Non-wrappers then let the tracker decide through onProcessPrincipal. The
   * base returns false because hasBackingData() is false.
   */
  protected final boolean needsRefresh(PrincipalCacheFiller.Tracker tracker)
  {
    if (this.hasBackingData() && this.mayBeOutOfDate(tracker.getRequestedFreshness()))
    {
      if (this.isCacheWrapper())
      {
        return true;
      }
      else
      {
        return tracker.onProcessPrincipal(this);
      }
    }

    return false;
  }

  /**
   * Cache class under which principals are stored and looked up by encoding.
   */
  protected final CacheableClass cacheableClass()
  { return CacheableClasses.getClass(3); }

  /**
   * Fetches this encoding's entry from the principal cache, letting creator build it when absent.
   * The cast throws ClassCastException if the cached object is not of type P.
   */
  protected final <P extends Principal_> P getOrLoadWrappedInstanceFromCache(Class<P> type, CreateInstance creator)
  {
    CacheableClass cacheableClass = this.cacheableClass();
    return type.cast(CacheManager.getOrLoad(cacheableClass, new PrincipalKey(this.encoding, creator)));
  }

  /**
   * Preloads the replacement before publishing it, so readers of the cache never see an unloaded
   * instance. It is stored under this principal's encoding key.
   */
  protected final void refreshByCreatingNewCachedInstance(PrincipalCacheFiller.Tracker tracker, Principal_ fresh, CreateInstance creator)
  {
    fresh.preloadForRefresh(tracker);
    CacheableClass cacheableClass = this.cacheableClass();
    CacheManager.putAndSave(fresh, null, cacheableClass, new PrincipalKey(this.encoding, creator), -1);
  }

  /**
   * Drops the cache entry keyed by this encoding, so the next lookup rebuilds it.
   */
  protected final void expire()
  {
    CacheableClass cacheableClass = this.cacheableClass();
    CacheManager.remove(cacheableClass, new PrincipalKey(this.encoding, null));
  }

  protected final void checkUserNotGroupX() throws IllegalPrincipalUserMappingException
  {
    if (this.isGroup())
    {
      throw new IllegalPrincipalUserMappingException("Cannot use the group security principal " + this.getEncoding() + " for a user security principal.");
    }
  }

  protected boolean hasBackingData()
  { return false; }

  protected boolean isCacheWrapper()
  { return false; }

  /**
   * Applies the static cutoff check to this principal's own getLastRefreshed().
   */
  protected boolean mayBeOutOfDate(Date requestedFreshness)
  {
    if (needsRefresh(this.getLastRefreshed(), requestedFreshness))
    {
      return true;
    }

    return false;
  }

  protected void doPreload(PrincipalCacheFiller.Tracker tracker)
  {
    // Default: nothing
  }

  protected void doRefresh(PrincipalCacheFiller.Tracker tracker)
  {
    // Default: nothing
  }

  /**
   * Admins and server admins see every group. Everyone else sees a group only when it contains
   * their own principal.
   */
  protected final boolean testGroupVisibleDefault(Context context)
  {
    TractionSecurityManager security = context.getSecurityManager();
    if (security.checkAdminQ(null) || security.checkServerAdminQ())
    {
      return true;
    }

    // Non-admins can only see groups they belong to
    if (!this.contains(context.getPersonal().getPrincipal(), null))
    {
      return false;
    }

    return true;
  }

  /**
   * Base version adds no members and only logs a warning. Its wording differs depending on whether
   * a group failed to override it or a user reached it.
   */
  protected void getMembersInternalImpl(Context context, Collection<? super Principal> results, boolean enforcePermissions)
  {
    Exception issue = this.isGroup()
                      ? new ConfigurationException("getMembersInternalImpl must be overridden by each Principal_ representing a group.")
                      : new ConfigurationException("getMembersInternalImpl should not be invoked on a Principal_ representing a user.");
    Debug.logWarning(Debug.sdk, issue, "This generally represents a programming issue");
  }

  /**
   * By default, counting reuses the full member listing with permissions enforced. Subclasses may
   * override it with a cheaper count.
   */
  protected void getMembersInternalForMemberCountImpl(Context context, Set<Principal> members)
  { getMembersInternalImpl(context, members, true); }

  /**
   * For example, id "42" gives "Unknown " + the published type's display name + " (42)".
   */
  protected final String getUnknownNamePlaceholder()
  { return "Unknown " + this.getObjectType().getDisplayName() + " (" + id + ")"; }

  protected void addUserProfileDetailsImpl(Context context, GetPutProperty dest, User_ user)
  { /* Default: Nothing */ }

  /**
   * The handler check means the personalsetup page omits the preferred e-mail and other info. An
   * invalid user on a native type gets a status line instead of account details.
   */
  private final void getDetailsForUser(Context context, Map<String, String> details, User_ user)
  {
    details.put(i18n.core("acladmin_display_principal_type_label"), i18n.core("acladmin_display_principal_user_type", new String[]{this.getType().getDisplayName()}));

    if (user.isValid())
    {
      details.put(i18n.core("acladmin_display_traction_user_name_label"), user.getName());
      details.put(i18n.core("acladmin_display_traction_user_id_label"), String.valueOf(user.getId()));
      if (!"personalsetup".equals(context.getUrl().getHandler()))
      {
        if (user.isNamedAccount())
        {
          String preferredEmail = user.getPreferredEmail(context);
          if (StringUtils.isNotBlank(preferredEmail))
          {
            details.put(i18n.core("acladmin_display_preferred_email_label"), preferredEmail);
          }
        }
        // The HTML description is reduced to plain text before display.
        String description = Transformer.htmlToTextOnly().transform(user.getDescription());
        if (StringUtils.isNotBlank(description))
        {
          details.put(i18n.core("acladmin_display_other_info_label"), description);
        }
      }

      if (this.isExternal() && context.getSecurityManager().checkAccessAddressBookQ())
      {
        details.put("Email Addresses", StringUtil.join(this.getEmailAddresses(context), ", "));
      }
    }
    else if (this.getType().isNative())
    {
      details.put("Status", "This built-in principal is for an account that doesn't exist yet.");
    }
  }

  /**
   * Only external types with address-book access show e-mail addresses. Otherwise details is left
   * unchanged.
   */
  private final void getDetailsForUserPrincipalWithNoAccount(Context context, Map<String, String> details)
  {
    if (this.getType().isExternal() && context.getSecurityManager().checkAccessAddressBookQ())
    {
      details.put("Email Addresses", StringUtil.join(this.getEmailAddresses(context), ", "));
    }
  }

  private final void getDetailsForGroup(Context context, Map<String, String> details)
  {
    details.put(i18n.core("acladmin_display_principal_type_label"), i18n.core("acladmin_display_principal_group_type", new String[]{this.getType().getDisplayName()}));
  }

  /**
   * Same logic as preload() with a refresh-style log line. It is used on replacement instances
   * inside refreshByCreatingNewCachedInstance.
   */
  private final void preloadForRefresh(PrincipalCacheFiller.Tracker tracker)
  {
    if (this.needsPreload(tracker))
    {
      if (!this.isCacheWrapper())
      {
        Debug.auth.println("Refreshing ", this);
      }
      this.doPreload(tracker);
    }
  }

  /**
   * Returns metadata of type T by trying, in order, the current object, the persisted journal and
   * the identity source. Each value that differs from currentMetadataObject is passed to
   * metadataSetter, and new fetches are persisted. A null requestedFreshness falls back to
   * getRequestedFreshness().
   */
  protected final <T extends MetadataObject> T getOrLoadMetadata(T currentMetadataObject,
                                                                 PrincipalMetadataCollectionType metadataCollectionType,
                                                                 Date requestedFreshness,
                                                                 Function<PrincipalMetadataCollection, T> mdFromPMD,
                                                                 Supplier<T> metadataFromIdentitySource,
                                                                 boolean allowExpiredDataOnUnexpectedLoadFailure,
                                                                 Consumer<T> metadataSetter)
  {
    if (requestedFreshness == null)
    {
      requestedFreshness = this.getRequestedFreshness();
    }
    if (currentMetadataObject != null && !needsRefresh(currentMetadataObject.getLastRefreshed(), requestedFreshness))
    {
      return currentMetadataObject;
    }

    // Test principals skip the journal entirely, both for reading and for writing.
    final boolean usePersisted = !this.isForTesting();
    PrincipalMetadataCollection expiredPmdFromJournal = null;

    if (usePersisted)
    {
      PrincipalMetadataCollection pmdFromJournal = this.loadPrincipalData(metadataCollectionType);

      if (pmdFromJournal != null)
      {
        if (needsRefresh(pmdFromJournal.getLastUpdated(), requestedFreshness))
        {
          // Kept as a fallback in case fetching from the identity source fails
          expiredPmdFromJournal = pmdFromJournal;
        }
        else
        {
          // The journal contains a fresh enough version of the metadata, so use it instead of fetching from the remote source.
          T fromJournal = mdFromPMD.apply(pmdFromJournal);
          // When a fresh journal entry cannot be converted, control falls through to the identity
          // source. No expired fallback is recorded in that case.
          if (fromJournal != null)
          {
            metadataSetter.accept(fromJournal);
            return fromJournal;
          }
          else
          {
            Debug.logWarning("Failed to create a MetadataObject from " + pmdFromJournal);
          }
        }
      }
    }

    T fetchedMetadataObject;
    try
    {
      // Only RuntimeException is caught. The expired journal copy is used when allowed and
      // convertible; otherwise the original exception is rethrown.
      fetchedMetadataObject = metadataFromIdentitySource.get();
    }
    catch (RuntimeException fetchAttemptFailed)
    {
      // Use the expired journal data if we have any and the caller allows it
      if (expiredPmdFromJournal != null && allowExpiredDataOnUnexpectedLoadFailure)
      {
        T fromExpiredJournalCollection = mdFromPMD.apply(expiredPmdFromJournal);
        if (fromExpiredJournalCollection != null)
        {
          Debug.logError(fetchAttemptFailed, "Failed to retrieve updated persisted data (type = " + metadataCollectionType + "); using expired local data.");
          metadataSetter.accept(fromExpiredJournalCollection);
          return fromExpiredJournalCollection;
        }
        else
        {
          Debug.logWarning("Failed to create a MetadataObject from " + expiredPmdFromJournal);
        }
      }

      throw fetchAttemptFailed;
    }
    // A null result from the identity source is a contract breach and fails here, before anything
    // is persisted.
    Objects.requireNonNull(fetchedMetadataObject, "new metadata object loaded from the identity service");

    // Update the journal with what we've retrieved and return the loaded data.
    if (usePersisted)
    {
      // LinkedHashMap keeps properties in the order save() writes them. The fetched object's own
      // last-refreshed time is persisted as the update time.
      Map<String, String> props = new LinkedHashMap<>();
      fetchedMetadataObject.save(SimpleProperties.asGetPutProperty(props));
      this.savePrincipalData(metadataCollectionType, props, fetchedMetadataObject.getLastRefreshed());
    }

    metadataSetter.accept(fetchedMetadataObject);
    return fetchedMetadataObject;
  }

  /**
   * Cache wrappers never touch the journal: this and the save, update and remove helpers below
   * return null or false for them.
   */
  protected final PrincipalMetadataCollection loadPrincipalData(PrincipalMetadataCollectionType metadataCollectionType)
  {
    if (this.isCacheWrapper())
    {
      return null;
    }

    return loadPrincipalData(this.getEncodingParts(), metadataCollectionType);
  }

  /**
   * Builds a collection from this principal's encoding parts and saves it. The built collection is
   * returned even when the save fails and is only logged.
   */
  protected final PrincipalMetadataCollection savePrincipalData(PrincipalMetadataCollectionType metadataCollectionType, Map<? super String, ?> metadata, Date updateTime)
  {
    if (this.isCacheWrapper())
    {
      return null;
    }

    PrincipalMetadataCollection result = DefaultPrincipalMetadataCollection.createInstance(this.getEncodingParts(), metadataCollectionType, metadata, updateTime);
    savePrincipalData(result);
    return result;
  }

  protected final PrincipalMetadataCollection updatePrincipalData(PrincipalMetadataCollectionType metadataCollectionType, Map<? super String, ?> metadata)
  {
    if (this.isCacheWrapper())
    {
      return null;
    }

    return updatePrincipalData(this.getEncodingParts(), metadataCollectionType, metadata);
  }

  protected final boolean removePrincipalData(PrincipalMetadataCollectionType metadataCollectionType)
  {
    if (this.isCacheWrapper())
    {
      return false;
    }

    return removePrincipalData(this.getEncodingParts(), metadataCollectionType);
  }

  protected boolean isForTesting()
  { return false; }

  /**
   * Test principals always use NEVER_REFRESHED. All others share the global cutoff, which may be
   * null.
   */
  protected Date getRequestedFreshness()
  {
    if (this.isForTesting())
    {
      return Principal_.NEVER_REFRESHED;
    }
    else
    {
      return currentRequestedFreshness;
    }
  }

  /**
   * Invalid principals have no picture manager. Valid ones get an adapter that keys pictures by
   * encoding parts.
   */
  public final EntityProfilePictureManager<Principal_> getProfilePictureManager()
  {
    if (this.isValid())
    {
      return new PrincipalProfilePictureManagerAdapter(Engine.admin.getProfilePictureManager(), getEncodingParts());
    }
    else
    {
      return null;
    }
  }

  // Default implementation has no custom profile picture
  public ProfilePictureProperty getCustomProfilePicture()
  { return null; }

  public ProfilePictureProperty getCustomProfilePictureIfPresent()
  { return null; }

  public Date getProfilePictureLastRefreshed()
  { return null; }

  /**
   * Passes the newly stored picture on to the associated user through PrincipalUtil.
   */
  protected void onProfilePictureAdded(ProfilePictureManager.StoredPicture pic) throws IOException
  { PrincipalUtil.addAndSetProfilePictureForAssociatedUser(this, pic, false); }

  public boolean refreshProfileIfOutdated() throws IOException
  { return false; }

  /**
   * The base cannot refresh profiles and always throws MessageException. Subclasses that support
   * refresh override this.
   */
  public void refreshProfile() throws IOException
  { throw new MessageException("Profile refresh not supported for " + this.getDisplayName() + " (" + this.getEncoding() + ")."); }

  public boolean refreshExternalProfilePicture() throws IOException
  { return false; }

  public boolean removeExternalProfilePicture() throws IOException
  { return false; }

  /**
   * True only in the thread's fast mode, and never for test principals.
   */
  protected final boolean useLocallyCachedDetailsOnly()
  {
    if (ThreadLocalData_.inFastMode() && !this.isForTesting())
    {
      return true;
    }
    return false;
  }

  protected User_ tractionUser()
  {
    // Look up the Traction user mapped to this principal through the permissions cache
    return ServerAdmin.getJournalInfo().getPermissionsCache().getUserFromPrincipal(this);
  }

  /**
   * Starts a timer on meter. The callback receives the measured duration, which is then checked
   * against the directory's threshold.
   */
  public final Resource startRetrievalTimer(final Meter meter)
  {
    return meter.getTimer().start((Duration retrievalDuration) -> checkRetrievalDuration(meter, retrievalDuration));
  }

  private final void checkRetrievalDuration(Meter meter, Duration retrievalDuration)
  {
    // Uses the external group-members duration checker from this principal type's user directory.
    // The message supplier is evaluated lazily.
    Debug.checkPerformanceIssue(Debug.extidentity, null,
                                this.type.getUserDirectory().getExtGroupMembersDurationChecker(), retrievalDuration,
                                () -> meter.getQualifiedName() + " for " + String.valueOf(this));
  }
}
