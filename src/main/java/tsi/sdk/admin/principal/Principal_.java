/*
 * Provides the shared base for security principals. Each instance holds a principal type, an id,
 * an internal object type and an encoding, and equality, hashing and ordering are all built from
 * the encoding and the names. Static helpers create principals through a user directory and map
 * reserved numeric user ids to singleton principals. They also wrap the metadata tracker so that
 * saving, loading, updating and clearing persisted principal metadata logs failures instead of
 * throwing. A process-wide requested-freshness date, set through setRequestedFreshness, feeds
 * needsRefresh. The preload and refresh gates and getOrLoadMetadata use that test to choose
 * between in-memory, persisted and freshly retrieved metadata, while subclasses plug in through
 * the protected hooks such as hasBackingData, isCacheWrapper, isForUse, doPreload, doRefresh and
 * getMembersInternalImpl.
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
import com.bralatix.sdk.admin.Permissions;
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
import org.apache.commons.lang3.Strings;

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
 * Subclasses must pass a non-blank encoding. That encoding is the identity used by equals,
 * hashCode, toString and every principal cache key built below.
 */
public abstract class Principal_ implements Principal
{
    /**
     * A meta data object represents some metadata of a Traction user that was loaded from an identity source other than Traction's database.
     * Subclasses should encapsulate their data into this class for better organization and to facilitate changes.
     * To allow for persistence to any persistence manager, a subclass should implement the {@link #save(GetPutProperty)} method.
     * For the loading of persisted data, a container class similar to {@link MemberOfGroupAndRoleIds} that will create a class instance will be needed.
     */
    @Beta
    public interface MetadataObject extends PersistedObject
    {
        /**
         * getOrLoadMetadata compares this date with the requested freshness to decide whether an
         * in-memory object can be returned as is. The load methods below take it from the
         * persisted collection's last-updated date, so a reloaded object keeps the age of the
         * stored data.
         */
        @Override
        public Date getLastRefreshed();
        
        /**
         * Writes the object's state as flat properties. getOrLoadMetadata calls this on a freshly
         * retrieved object to build the map it persists through savePrincipalData.
         */
        public void save(GetPutProperty properties);
        
        /**
         * Estimates the memory footprint in bytes by adding fixed sizes for the scalar fields to
         * the library estimate for each collection.
         */
        public int getApproximateByteSize();
    }
    /**
     * Immutable record of the group ids and role ids a principal belongs to, plus its refresh time
     * in milliseconds since the epoch.
     */
    @Beta
    public static final class MemberOfGroupAndRoleIds implements MetadataObject
    {
        /**
         * These names are shared by save and load. Renaming either one breaks the match between
         * what save writes and what load reads.
         */
        private static final String PROP_NAME_GROUP_IDS = "group_ids";
        private static final String PROP_NAME_ROLE_IDS = "role_ids";
        
        /**
         * Rebuilds an instance from a persisted collection, or returns null when the collection
         * has no group_ids property. When this is used as the data2obj function of
         * getOrLoadMetadata, a null result makes that method log a warning and fall back to the
         * retriever. The timestamp comes from the collection's last-updated date.
         */
        public static final MemberOfGroupAndRoleIds load(PrincipalMetadataCollection memberOfData)
        {
            GetProperty memberOfProps = memberOfData.asGetProperty();
            if (!memberOfProps.hasProperty(PROP_NAME_GROUP_IDS))
            {
                return null;
            }
            
            // Both sets are copied into Guava immutable sets, so the loaded object cannot be
            // changed through the sets returned by the property helper.
            ImmutableSet<String> groupIds = ImmutableSet.copyOf(SimpleProperties.loadSet(memberOfProps, PROP_NAME_GROUP_IDS));
            ImmutableSet<String> roleIds = ImmutableSet.copyOf(SimpleProperties.loadSet(memberOfProps, PROP_NAME_ROLE_IDS));
            return new MemberOfGroupAndRoleIds(groupIds, roleIds, memberOfData.getLastUpdated().getTime());
        }
        
        
        private final ImmutableSet<String> groupIds;
        private final ImmutableSet<String> roleIds;
        private final long lastRefreshed;
        
        
        /**
         * Stamps the object with the current system time. getOrLoadMetadata therefore treats it as
         * fresh against any requested freshness up to now.
         */
        public MemberOfGroupAndRoleIds(ImmutableSet<String> memberOfGroupIds, ImmutableSet<String> memberOfRoleIds)
        {
            this(memberOfGroupIds, memberOfRoleIds, System.currentTimeMillis());
        }
        
        /**
         * The sets are stored as given, without copying. Passing ImmutableSet instances is what
         * keeps the record immutable.
         */
        public MemberOfGroupAndRoleIds(ImmutableSet<String> groupIds, ImmutableSet<String> roleIds, long lastRefreshed)
        {
            this.groupIds = groupIds;
            this.roleIds = roleIds;
            this.lastRefreshed = lastRefreshed;
        }
        
        
        @Override
        public final Date getLastRefreshed()
        {
            // A new Date is built on each call, so callers cannot alter the stored timestamp
            // through the returned object.
            return new Date(lastRefreshed);
        }
        
        @Override
        public final void save(GetPutProperty properties)
        {
            // The group ids and role ids are written under the same property names that load reads
            // back.
            SimpleProperties.saveListSingleProperty(properties, PROP_NAME_GROUP_IDS, groupIds, true, false);
            SimpleProperties.saveListSingleProperty(properties, PROP_NAME_ROLE_IDS, roleIds, true, false);
        }
        
        @Override
        public final int getApproximateByteSize()
        {
            //  4 bytes per int, 8 bytes per long
            return 4 +
                JavaUtil.getApproximateInternalByteSize(groupIds) +
                4 +
                JavaUtil.getApproximateInternalByteSize(roleIds) +
                8;
        }
        
        
        public final ImmutableSet<String> getGroupIds()
        {
            return groupIds;
        }
        
        public final ImmutableSet<String> getRoleIds()
        {
            return roleIds;
        }
    }
    
    /**
     * Immutable record of the group ids and user ids that are members of a group principal. It is
     * stored the same way as MemberOfGroupAndRoleIds, but with a user_ids property in place of
     * role_ids.
     */
    @Beta
    public static final class GroupMemberIds implements MetadataObject
    {
        private static final String PROP_NAME_GROUP_IDS = "group_ids";
        private static final String PROP_NAME_USER_IDS = "user_ids";
        
        
        /**
         * Returns null when group_ids is absent, so a collection of a different shape is not
         * mistaken for member data. Otherwise both sets are copied and the collection's
         * last-updated time becomes the refresh time.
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
        
        
        private final ImmutableSet<String> groupIds;
        private final ImmutableSet<String> userIds;
        private final long lastRefreshed;
        
        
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
            // A timestamp of -1 maps to the shared NEVER_REFRESHED date, rather than to a Date one
            // millisecond before the epoch.
            if (lastRefreshed == -1L)
            {
                return Principal_.NEVER_REFRESHED;
            }
            return new Date(lastRefreshed);
        }
        
        @Override
        public final void save(GetPutProperty properties)
        {
            SimpleProperties.saveListSingleProperty(properties, PROP_NAME_GROUP_IDS, groupIds, true, false);
            SimpleProperties.saveListSingleProperty(properties, PROP_NAME_USER_IDS, userIds, true, false);
        }
        
        @Override
        public final int getApproximateByteSize()
        {
            //  4 bytes per int, 8 bytes per long
            return 4 +
                JavaUtil.getApproximateInternalByteSize(groupIds) +
                4 +
                JavaUtil.getApproximateInternalByteSize(userIds) +
                8;
        }
        
        
        public final Set<String> getGroupIds()
        {
            return groupIds;
        }
        
        public final Set<String> getUserIds()
        {
            return userIds;
        }
    }
    
    
    /**
     * Equals 86,400,000 ms. profileDetailsMissingOrExpired uses it as the maximum age of stored
     * profile details.
     */
    public static final long DEFAULT_MAX_PROFILE_AGE = 1000L * 60 * 60 * 24;      //  24 hours
    /**
     * Equals 43,200,000 ms, half of DEFAULT_MAX_PROFILE_AGE.
     */
    public static final long DEFAULT_MAX_PROFILE_AGE_ERROR = 1000L * 60 * 60 * 12; //  12 hours
    
    
    /**
     * Process-wide freshness threshold, written by setRequestedFreshness and read by
     * getRequestedFreshness for for-use principals. It is volatile so a new value is seen by all
     * threads. A null value means data that already has a refresh date is never forced to refresh.
     */
    private static volatile Date currentRequestedFreshness = null;
    
    
    /**
     * Represents a principal whose user mapping clashed. It takes its type, id and encoding from
     * the duplicated principal, so it equals and hashes like that principal. It still reports
     * itself invalid, contains nothing, and exposes the mapped Traction user taken from the error.
     */
    private static final class DuplicateUserPrincipal extends Principal_
    {
        private final DuplicatePrincipalMappingException error;
        
        
        private DuplicateUserPrincipal(DuplicatePrincipalMappingException error)
        {
            // The object type is always USER here, so isUser is true and isGroup is false for this
            // principal.
            super(error.getDuplicated().getType(), error.getDuplicated().getId(),
                    StandardObjectTypeImpl.USER, error.getDuplicated().getEncoding());
            this.error = error;
        }
        
        
        @Override
        public final boolean isValid()
        {
            return false;
        }
        
        @Override
        public final boolean contains(Principal other, Set<Object> skip)
        {
            return false;
        }
        
        @Override
        public final String getName()
        {
            return error.getDuplicated().getName();
        }
        
        @Override
        public final String getDisplayName()
        {
            return error.getDuplicated().getDisplayName();
        }
        
        @Override
        public final String getDefaultAccountName()
        {
            return null;
        }
        
        /**
         * Lists the principal type and, when the error's Traction user is valid, that user's name
         * and id. The error message is added last under the Error label.
         */
        @Override
        public final void getDetails(Context context, Map<String, String> map)
        {
            map.put(i18n.core("acladmin_display_principal_type_label"),
                    i18n.core("acladmin_display_principal_user_type", new String[] { getType().getDisplayName() }));
            User_ user = error.getUser();
            if (user.isValid())
            {
                map.put(i18n.core("acladmin_display_traction_user_name_label"), user.getName());
                map.put(i18n.core("acladmin_display_traction_user_id_label"), String.valueOf(user.getId()));
            }
            map.put(i18n.core("Error"), error.getMessage());
        }
        
        @Override
        protected final User_ tractionUser()
        {
            return error.getUser();
        }
    }
    
    
    /**
     * Internal object type carried by every principal. getObjectType returns the published type,
     * and the default methods answer the user, group and role tests from it.
     */
    public interface ObjectTypeImpl
    {
        public ObjectType getPublishedType();
        
        public default boolean isUser()
        {
            return getPublishedType().isUser();
        }
        
        public default boolean isGroup()
        {
            return getPublishedType().isGroup();
        }
        
        public default boolean isRole()
        {
            return getPublishedType().isRole();
        }
    }
    
    
    /**
     * Wraps an object type that reported itself invalid, so the published type keeps the original
     * value instead of being coerced to a standard one.
     */
    public static final class InvalidObjectTypeImpl implements ObjectTypeImpl
    {
        private final ObjectType invalidType;
        
        public InvalidObjectTypeImpl(ObjectType invalidType)
        {
            this.invalidType = invalidType;
        }
        
        @Override
        public final ObjectType getPublishedType()
        {
            return invalidType;
        }
    }
    
    
    /**
     * Several constants share a published type: EVERYONE and GROUP_PLACEHOLDER publish as GROUP,
     * and GUEST publishes as USER. They stay distinct for the constructor's reserved-type checks
     * and for the reference test in compareTo.
     */
    public static enum StandardObjectTypeImpl implements ObjectTypeImpl
    {
        EVERYONE(StandardObjectType.GROUP),
        GUEST(StandardObjectType.USER),
        GROUP(StandardObjectType.GROUP),
        GROUP_PLACEHOLDER(StandardObjectType.GROUP),
        ROLE(StandardObjectType.ROLE),
        USER(StandardObjectType.USER)
        ;
        
        private final ObjectType associatedType;
        
        private StandardObjectTypeImpl(ObjectType associatedType)
        {
            this.associatedType = associatedType;
        }
        
        
        @Override
        public final ObjectType getPublishedType()
        {
            return associatedType;
        }
        
        @Override
        public final boolean isUser()
        {
            return associatedType.isUser();
        }
        
        @Override
        public final boolean isGroup()
        {
            return associatedType.isGroup();
        }
    }
    
    
    /**
     * Maps a published object type to an internal one. Invalid types are wrapped, GROUP and ROLE
     * map to their own constants, and every other valid type, standard or not, maps to USER. The
     * constants EVERYONE, GUEST and GROUP_PLACEHOLDER are never returned here.
     */
    public static final ObjectTypeImpl getObjectTypeImpl(ObjectType objectType)
    {
        if (objectType == null)
        {
            // A null type is replaced by the result of looking up an empty type name. That result
            // then goes through the same validity check as any other type.
            objectType = Principal.getObjectType("");
        }
        if (!objectType.isValid())
        {
            return new Principal_.InvalidObjectTypeImpl(objectType);
        }
        
        if (objectType instanceof StandardObjectType)
        {
            StandardObjectTypeImpl ret;
            
            switch ((StandardObjectType)objectType)
            {
                case GROUP :
                    ret = Principal_.StandardObjectTypeImpl.GROUP;
                    break;
                    
                case ROLE :
                    ret = Principal_.StandardObjectTypeImpl.ROLE;
                    break;
                    
                default :
                    ret = Principal_.StandardObjectTypeImpl.USER;
                    break;
            }
            
            return ret;
        }
        
        return Principal_.StandardObjectTypeImpl.USER;
    }
    
    /**
     * The single shared tracker behind all the static save, load, update and clear helpers below.
     */
    public static final PrincipalMetadataTracker metadataTracker()
    {
        return SimplePrincipalMetadataTracker.getInstance();
    }
    
    /**
     * Reads a value cached for the current thread under key, passing the external identity debug
     * channel to the thread-local helper.
     */
    public static final <T> T getThreadLocalCachedValue(String key, Class<T> type)
    {
        return ThreadLocalData_.getThreadLocalCachedValue(key, type, Debug.extidentity);
    }
    
    /**
     * Returns the current thread's cached value for key, or has the helper create it with creator.
     * The external identity debug channel is passed along for logging.
     */
    public static final <T> T getOrLoadThreadLocalCachedValue(String key, Class<T> type, Supplier<? extends T> creator)
    {
        return ThreadLocalData_.getOrLoadThreadLocalCachedValue(key, type, creator, Debug.extidentity);
    }
    
    /**
     * Resolves a metadata collection type by name through the configured user directories.
     */
    public static final PrincipalMetadataCollectionType getPrincipalMetadataCollectionType(String typeName)
    {
        return ConfigurationManager.getUserDirectories().getPrincipalMetadataCollectionType(typeName);
    }
    
    /**
     * Decides whether data refreshed at lastRefresh is too old for requestedFreshness. Missing
     * data always needs a refresh, and a null threshold never forces one. Otherwise a refresh is
     * needed only when lastRefresh is strictly before the threshold: data from 10:00 needs one for
     * an 11:00 threshold, but not for 10:00 or 09:00.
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
        
        return (!lastRefresh.equals(requestedFreshness) && !lastRefresh.after(requestedFreshness));
    }
    
    public static final Principal visitor()
    {
        return Visitor.getInstance();
    }
    
    public static final Principal owner()
    {
        return Owner.getInstance();
    }
    
    public static final Principal superuser()
    {
        return Superuser.getInstance();
    }
    
    /**
     * Maps the reserved ids -126, -69 and -1 to the superuser, owner and visitor singletons. Any
     * other id is turned into an encoding and resolved through the default user directory.
     */
    public static final Principal tractionUser(int userId)
    {
        Principal ret;
        
        switch (userId)
        {
            case -126 :
                ret = superuser();
                break;
                
            case -69 :
                ret = owner();
                break;
                
            case -1 :
                ret = visitor();
                break;
                
            default :
                ret = create(TractionUser.getEncodingForId(userId));
                break;
        }
        
        return ret;
    }
    
    /**
     * Builds a system user encoding by prefixing the local id, so "abc" becomes "system:u:abc".
     * localId is not checked, and a null becomes the text "null".
     */
    public static final String tractionSystemUserPrincipalEncoding(String localId)
    {
        return ("system:u:" + localId);
    }
    
    /**
     * Builds a system group encoding the same way, so "abc" becomes "system:g:abc".
     */
    public static final String tractionSystemGroupPrincipalEncoding(String localId)
    {
        return ("system:g:" + localId);
    }
    
    public static Principal create(String encoding)
    {
        return create(null, encoding);
    }
    
    public static Principal createInvalidDuplicate(DuplicatePrincipalMappingException error)
    {
        return new DuplicateUserPrincipal(error);
    }
    
    /**
     * A null directory is replaced by the auth provider's default directory for principal
     * creation, and that directory then builds the principal from the encoding.
     */
    public static Principal create(UserDirectory directory, String encoding)
    {
        if (directory == null)
        {
            directory = AuthProvider.getDefaultUserDirectoryForPrincipalCreation();
        }
        
        return directory.createPrincipal(encoding);
    }
    
    /**
     * The returned function captures directory as given. If it is null, the default directory is
     * looked up again on each call.
     */
    public static final Function<String, Principal> creator(UserDirectory directory)
    {
        return principalEncoding -> create(directory, principalEncoding);
    }
    
    /**
     * IOException and RuntimeException from the tracker are logged and reported as false rather
     * than thrown. Callers must check the result to know whether the write happened.
     */
    public static final boolean savePrincipalData(PrincipalMetadataCollection data)
    {
        try
        {
            metadataTracker().save(data);
            return true;
        }
        catch (IOException | RuntimeException e)
        {
            Debug.logError(e, "Failed to save principal data " + data);
            return false;
        }
    }
    
    /**
     * Clears one collection type for the given encoding parts. Failures are logged and reported as
     * false.
     */
    public static final boolean removePrincipalData(PrincipalEncodingParts encodingParts,
            PrincipalMetadataCollectionType type)
    {
        try
        {
            metadataTracker().clear(encodingParts, type);
            return true;
        }
        catch (IOException | RuntimeException e)
        {
            Debug.logError(e, "Failed to remove principal data for " + encodingParts + ", type = " + type + ")");
            return false;
        }
    }
    
    /**
     * Looks the collection up by principal type name and id. Failures are logged and return null.
     */
    public static final PrincipalMetadataCollection loadPrincipalData(String principalTypeName, String id,
            PrincipalMetadataCollectionType type)
    {
        try
        {
            return metadataTracker().load(principalTypeName, id, type);
        }
        catch (IOException | RuntimeException e)
        {
            Debug.logError(e,
                    "Failed to load principal data for " + principalTypeName + ", " + id + ", type = " + type + ")");
            return null;
        }
    }
    
    /**
     * Invalid encoding parts return null without contacting the tracker. Tracker failures are
     * logged and also yield null.
     */
    public static final PrincipalMetadataCollection loadPrincipalData(PrincipalEncodingParts encodingParts,
            PrincipalMetadataCollectionType type)
    {
        if (!encodingParts.isValid())
        {
            return null;
        }
        
        try
        {
            return metadataTracker().load(encodingParts, type);
        }
        catch (IOException | RuntimeException e)
        {
            Debug.logError(e, "Failed to load principal data for " + encodingParts + ", type = " + type + ")");
            return null;
        }
    }
    
    /**
     * Applies a partial property update and returns the updated collection. Invalid parts and
     * failures both return null, and failures are logged.
     */
    public static final PrincipalMetadataCollection updatePrincipalData(PrincipalEncodingParts encodingParts,
            PrincipalMetadataCollectionType type, Map<? super String, ?> updatedProperties)
    {
        if (!encodingParts.isValid())
        {
            return null;
        }
        
        try
        {
            return metadataTracker().update(encodingParts, type, updatedProperties);
        }
        catch (IOException | RuntimeException e)
        {
            Debug.logError(e, "Failed to update principal data for " + encodingParts + ", type = " + type + ")");
            return null;
        }
    }
    
    /**
     * Changes the threshold for every thread at once. For-use principals pick it up on their next
     * getRequestedFreshness call, and each change is logged at info level.
     */
    public static final void setRequestedFreshness(Date requestedFreshness)
    {
        currentRequestedFreshness = requestedFreshness;
        Debug.logInfo("Requested principal metadata freshness " + requestedFreshness + ".");
    }
    
    
    public static final Date getCurrentRequestedFreshness()
    {
        return currentRequestedFreshness;
    }
    
    /**
     * True when no details are stored, or when the collection's own expiry check finds them older
     * than DEFAULT_MAX_PROFILE_AGE.
     */
    public static final boolean profileDetailsMissingOrExpired(PrincipalMetadataCollection details)
    {
        return (details == null || details.isExpired(DEFAULT_MAX_PROFILE_AGE));
    }
    
    /**
     * The visitor user's profile picture preference is the fallback picture for principals without
     * a usable custom picture.
     */
    protected static final ProfilePicture getDefaultProfilePicture(Context context, ProfilePicture.DisplayType displayType)
            throws AuthenticationException, IOException
    {
        return Engine.atoms.getVisitorUser().getUserPreferences(context).getProfilePicture(displayType);
    }
    
    /**
     * Copies source properties into profile properties under the names produced by nameMapper.
     * Names mapped to null, names the caller may not see and blank values are skipped. The parts
     * org_address0 to org_address5 are not copied one by one: they are collected by index and
     * written as a single org_address value.
     */
    protected static final void addUserProfileProperties(Context context, GetPutProperty properties,
            User_ user, GetProperty sourceProperties, Function<String, String> nameMapper)
    {
        // Both permission checks are made once, before the loop, because neither depends on the
        // property being copied.
        boolean addressBook = context.getSecurityManager().checkAccessAddressBookQ();
        boolean canSeeProfileDetails = user.getPermissions(context).canSeeProfileDetails();
        // One slot per address part, indexed by the digit in the property name. Slots that are
        // never filled stay null.
        String[] addressParts = new String[6];
        
        for (String propertyName : sourceProperties.getPropertyNames())
        {
            String profilePropertyName = nameMapper.apply(propertyName);
            // An address part such as org_address3 passes canSeeProperty only with both address
            // book access and profile detail rights, through its startsWith branch.
            if (profilePropertyName == null || !canSeeProperty(profilePropertyName, addressBook, canSeeProfileDetails))
            {
                continue;
            }
            
            String value = sourceProperties.getProperty(propertyName);
            if (StringUtils.isNotBlank(value))
            {
                switch (profilePropertyName)
                {
                    case "org_address0" :
                        addressParts[0] = value;
                        break;
                        
                    case "org_address1" :
                        addressParts[1] = value;
                        break;
                        
                    case "org_address2" :
                        addressParts[2] = value;
                        break;
                        
                    case "org_address3" :
                        addressParts[3] = value;
                        break;
                        
                    case "org_address4" :
                        addressParts[4] = value;
                        break;
                        
                    case "org_address5" :
                        addressParts[5] = value;
                        break;
                        
                    default :
                        properties.putProperty(profilePropertyName, value);
                        break;
                }
            }
        }
        
        // The parts are joined with newlines in index order, and the join runs even when no part
        // was set. The combined value is stored only if it is not blank.
        String address = StringUtil.join(addressParts, "\n");
        if (StringUtils.isNotBlank(address))
        {
            properties.putProperty("org_address", address);
        }
    }
    
    
    /**
     * Address-related names need both address book access and profile detail rights: the fixed
     * address, city, state, country and postal code names, and any name starting with org_address.
     * Every other name needs profile detail rights alone. For example, org_city with addressBook
     * false is hidden even when profile details are allowed.
     */
    protected static final boolean canSeeProperty(String profilePropertyName, boolean addressBook,
            boolean canSeeProfileDetails)
    {
        boolean visible;
        
        switch (profilePropertyName)
        {
            case "org_address" :
            case "org_city" :
            case "org_state" :
            case "org_country" :
            case "org_postalcode" :
                visible = (addressBook && canSeeProfileDetails);
                break;
                
            default :
                if (profilePropertyName.startsWith("org_address"))
                {
                    visible = (addressBook && canSeeProfileDetails);
                }
                else
                {
                    visible = canSeeProfileDetails;
                }
                break;
        }
        
        return visible;
    }
    
    /**
     * Orders internal types by their published display names, ignoring case. Two internal types
     * that publish the same type therefore compare as 0, and compareTo then breaks the tie by
     * encoding.
     */
    protected static final int compareObjectTypeImpl(ObjectTypeImpl i1, ObjectTypeImpl i2)
    {
        return String.CASE_INSENSITIVE_ORDER.compare(i1.getPublishedType().getDisplayName(),
                i2.getPublishedType().getDisplayName());
    }
    
    
    /**
     * These identity fields are fixed at construction. Equality, hashing, toString and cache keys
     * use only encoding.
     */
    protected final PrincipalType type;
    /**
     * May be null, which isValid reports as an invalid principal.
     */
    protected final String id;
    protected final ObjectTypeImpl objectType;
    protected final String encoding;
    
    
    /**
     * Rejects a null type, a null object type and a blank encoding. It also reserves EVERYONE for
     * Everyone instances and GUEST for Visitor, Owner and Superuser instances. The instanceof
     * checks run during construction but still see the runtime subclass.
     */
    public Principal_(PrincipalType type, String id, ObjectTypeImpl objectType, String encoding)
    {
        Objects.requireNonNull(type, "PrincipalType");
        Objects.requireNonNull(objectType, "ObjectType");
        StringUtil.checkNotBlankX(encoding, "encoding");
        
        if ((objectType == StandardObjectTypeImpl.EVERYONE) &&
            !(this instanceof Everyone))
        {
            throw new IllegalArgumentException("Reserved object type EVERYONE.");
        }
        if ((objectType == StandardObjectTypeImpl.GUEST) &&
            !(this instanceof Visitor) && !(this instanceof Owner) && !(this instanceof Superuser))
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
    {
        return (id != null);
    }
    
    @Override
    public final PrincipalType getType()
    {
        return type;
    }
    
    @Override
    public String getId()
    {
        return id;
    }
    
    @Override
    public final ObjectType getObjectType()
    {
        return objectType.getPublishedType();
    }
    
    @Override
    public String getEncoding()
    {
        return encoding;
    }
    
    /**
     * Built from this principal on each call rather than stored.
     */
    @Override
    public final PrincipalEncodingParts getEncodingParts()
    {
        return DefaultPrincipalEncodingParts.forPrincipal(this);
    }
    
    @Override
    public String getDisplayName()
    {
        return getName();
    }
    
    /**
     * Two principals are equal when their encodings match. The comparison is case-sensitive only
     * if this principal's type says encodings are case-sensitive. The other side may be any
     * Principal implementation, not only a Principal_.
     */
    @Override
    public final boolean equals(Object other)
    {
        if (other instanceof Principal)
        {
            Principal otherPrincipal = (Principal)other;
            if (getType().encodingIsCaseSensitive())
            {
                return encoding.equals(otherPrincipal.getEncoding());
            }
            else
            {
                return encoding.equalsIgnoreCase(otherPrincipal.getEncoding());
            }
        }
        return false;
    }
    
    /**
     * Hashes the lowercased encoding for case-insensitive types, so "Bob" and "bob", which equals
     * treats as equal, hash alike.
     */
    @Override
    public final int hashCode()
    {
        if (getType().encodingIsCaseSensitive())
        {
            return Objects.hash(encoding);
        }
        else
        {
            return Objects.hash(StringUtils.lowerCase(encoding));
        }
    }
    
    /**
     * Principals of different internal types are ordered by type display name. Principals of the
     * same internal type are ordered by name ignoring case, with names starting with "[" placed
     * after all others; a null name falls back to the encoding. For example "alice" sorts before
     * "[system]", and "[a]" before "[b]". A Principal that is not a Principal_ always compares as
     * greater than this one.
     */
    @Override
    public int compareTo(Principal other)
    {
        Objects.requireNonNull(other, "other Principal");
        
        int ret;
        
        if (other instanceof Principal_)
        {
            Principal_ otherImpl = (Principal_)other;
            
            // Reference equality works because the standard types are enum constants. Two distinct
            // InvalidObjectTypeImpl instances are never ==, so they go to the display-name
            // comparison.
            if (objectType == otherImpl.objectType)
            {
                boolean thisBracketed, otherBracketed;
                String thisName = getName(), otherName = otherImpl.getName();
                if (thisName == null)
                {
                    thisName = getEncoding();
                    Debug.log.println("getName() == null for " + this);
                }
                if (otherName == null)
                {
                    otherName = otherImpl.getEncoding();
                    Debug.logWarning("getName() == null for " + otherImpl);
                }
                thisBracketed = (thisName.startsWith("["));
                otherBracketed = (otherName.startsWith("["));
                if (thisBracketed)
                {
                    if (otherBracketed)
                    {
                        ret = String.CASE_INSENSITIVE_ORDER.compare(thisName, otherName);
                    }
                    else
                    {
                        ret = 1;
                    }
                }
                else
                {
                    if (otherBracketed)
                    {
                        ret = -1;
                    }
                    else
                    {
                        ret = String.CASE_INSENSITIVE_ORDER.compare(thisName, otherName);
                    }
                }
            }
            else
            {
                ret = compareObjectTypeImpl(objectType, otherImpl.objectType);
            }
            
            // Ties between unequal principals are broken by encoding so distinct principals never
            // compare as 0; encodings that differ only by case are compared case-sensitively.
            if (ret == 0 && !this.equals(otherImpl))
            {
                ret = String.CASE_INSENSITIVE_ORDER.compare(encoding, otherImpl.encoding);
                if (ret == 0)
                {
                    ret = encoding.compareTo(otherImpl.encoding);
                }
            }
        }
        else
        {
            ret = -1;
        }
        
        return ret;
    }
    
    @Override
    public String toString()
    {
        return encoding;
    }
    
    /**
     * Joins the published type's display name and the id, so a type named User with id 42 gives
     * "User 42".
     */
    public String toDisplayString()
    {
        return (getObjectType().getDisplayName() + ' ' + getId());
    }
    
    @Override
    public final boolean isUser()
    {
        return objectType.isUser();
    }
    
    @Override
    public final boolean isGroup()
    {
        return objectType.isGroup();
    }
    
    /**
     * The public listing always enforces permissions; only getMembersInternal can skip them.
     */
    @Override
    public final void getMembers(Context context, Collection<? super Principal> members)
    {
        getMembersInternal(context, members, true);
    }
    
    /**
     * Members are gathered into a HashSet, so a principal reached more than once is counted once.
     * Non-groups and callers who may not see the members get 0.
     */
    @Override
    public final int getApproximateMemberCount(Context context)
    {
        Set<Principal> countedMembers = new HashSet<>();
        getMembersInternalForMemberCount(context, countedMembers);
        return countedMembers.size();
    }
    
    /**
     * Adds the Traction groups this principal belongs to. Nothing is added when the caller cannot
     * see this principal.
     */
    @Override
    public void getMemberOf(Context context, Collection<? super Principal> memberOf)
    {
        if (this.isVisible(context))
        {
            GroupsProperty.getTractionGroupsMemberOf(context, this, memberOf);
        }
    }
    
    /**
     * Fills the label-to-value map in one of three ways: group details, user details for a
     * principal with a Traction account, or the email line for a user principal without one.
     */
    @Override
    public void getDetails(Context context, Map<String, String> map)
    {
        if (isGroup())
        {
            getDetailsForGroup(context, map);
        }
        else
        {
            // For users/individuals
            User_ user = tractionUser();
            if (user == null)
            {
                getDetailsForUserPrincipalWithNoAccount(context, map);
            }
            else
            {
                getDetailsForUser(context, map, user);
            }
        }
    }
    
    /**
     * Only valid user principals get profile details. The subclass hook receives the mapped
     * Traction user, which may be null.
     */
    @Override
    public void addUserProfileDetails(Context context, GetPutProperty properties)
    {
        if (isUser() && isValid())
        {
            addUserProfileDetailsImpl(context, properties, tractionUser());
        }
    }
    
    /**
     * Groups and principals that are not for use never expose a Traction user, even if
     * tractionUser would find one.
     */
    @Override
    public final User getTractionUser()
    {
        if (isForUse() && !isGroup())
        {
            return tractionUser();
        }
        
        return null;
    }
    
    /**
     * Uses the Traction account name when there is a mapped user, otherwise the subclass's default
     * account name.
     */
    @Override
    public String getAccountName()
    {
        User user = getTractionUser();
        
        return (user != null) ? user.getName() : getDefaultAccountName();
    }
    
    @Override
    public String getFullName()
    {
        return null;
    }
    
    /**
     * Callers without address book access get an empty set instead of the addresses. Subclasses
     * supply the real addresses through getEmailAddressesImpl.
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
    
    public Set<String> getEmailAddressesImpl()
    {
        return ImmutableSet.of();
    }

    /**
     * Groups and roles are visible only to admins or to their members, through
     * testGroupVisibleDefault. Every other object type is visible to everyone.
     */
    @Override
    public boolean isVisible(Context context)
    {
        switch (this.getObjectType())
        {
            case StandardObjectType.GROUP :
            case StandardObjectType.ROLE :
                return testGroupVisibleDefault(context);
                
            default :
                return true;
        }
    }
    
    /**
     * The default ignores forPrincipal and uses plain visibility.
     */
    @Override
    public boolean isVisibleMemberOf(Principal forPrincipal, Context context)
    {
        return this.isVisible(context);
    }
    
    /**
     * Member lists are visible only to server admins and to admins of the containing project.
     */
    @Override
    public boolean isVisibleMembers(Context context)
    {
        TractionSecurityManager security = context.getSecurityManager();
        if (security.checkServerAdminQ() || security.checkAdminQ(getContainingProject()))
        {
            return true;
        }
        return false;
    }

    /**
     * Runs doPreload only when needsPreload allows it. Cache wrappers always pass that gate and
     * are not logged.
     */
    @Override
    public final void preload(PrincipalCacheFiller.Tracker tracker)
    {
        if (needsPreload(tracker))
        {
            if (!isCacheWrapper())
            {
                Debug.auth.println("Preloading ", this);
            }
            doPreload(tracker);
        }
    }
    
    /**
     * Runs doRefresh only when needsRefresh allows it, which requires backing data and a state
     * that may be out of date.
     */
    @Override
    public final void refresh(PrincipalCacheFiller.Tracker tracker)
    {
        if (needsRefresh(tracker))
        {
            if (!isCacheWrapper())
            {
                Debug.auth.println("Refreshing ", this);
            }
            doRefresh(tracker);
        }
    }
    
    /**
     * The default reports the current time. A principal that does not override it is out of date
     * only when the requested freshness lies in the future.
     */
    @Override
    public Date getLastRefreshed()
    {
        return new Date();
    }
    
    /**
     * The default rejects only groups; the user argument is not examined.
     */
    @Override
    public void checkValidForUserX(User user) throws IllegalPrincipalUserMappingException
    {
        checkUserNotGroupX();
    }
    
    /**
     * Returns the custom picture only when one is valid, has stored content and the caller passes
     * the picture permission check, which throws on failure. Otherwise it falls back to the
     * visitor's default picture. The picture is built from the display type's version and the
     * stored version id rendered as a string.
     */
    @Override
    public final ProfilePicture getProfilePicture(Context context, ProfilePicture.DisplayType displayType)
            throws AuthenticationException, IOException
    {
        ProfilePictureProperty custom = getCustomProfilePicture();
        if (custom != null && custom.isValid())
        {
            ProfilePictureManager.StoredPicture stored = custom.getStoredPicture();
            if (stored == null)
            {
                return getDefaultProfilePicture(context, displayType);
            }
            
            checkSeeCustomProfilePicturePermissionX(context, displayType);
            return new SimplePrincipalProfilePicture(custom.getVersion(displayType), this,
                    NativeTypeConversion.longToString(custom.getVersionId()));
        }
        else
        {
            return getDefaultProfilePicture(context, displayType);
        }
    }
    
    /**
     * Collects distinct strings that might identify this principal in another source. They are the
     * Traction account name, name, display name, account names, the Traction user's local email
     * addresses and, for external types, the visible email addresses. The builder drops exact
     * duplicates only, so values that differ in case can both appear.
     */
    @Override
    public Set<String> getMigrationSearches(Context context)
    {
        ImmutableSet.Builder<String> searches = ImmutableSet.builder();
        
        if (isUser())
        {
            User user = getTractionUser();
            if (user != null)
            {
                searches.add(user.getName());
            }
        }
        String name = getName();
        if (StringUtils.isNotBlank(name))
        {
            searches.add(name);
        }
        String displayName = getDisplayName();
        // The display name is skipped when it matches the name or the id ignoring case, because it
        // would add no new search term.
        if (StringUtils.isNotBlank(displayName) && !Strings.CI.equalsAny(displayName, name, getId()))
        {
            searches.add(displayName);
        }
        if (isUser())
        {
            String accountName = getAccountName();
            if (StringUtils.isNotBlank(accountName))
            {
                searches.add(accountName);
            }
            String defAccountName = getDefaultAccountName();
            if (StringUtils.isNotBlank(defAccountName))
            {
                searches.add(defAccountName);
            }
            // The cast assumes that any Traction user returned here is a User_, as tractionUser
            // declares.
            User_ user = (User_)getTractionUser();
            if (user != null)
            {
                searches.addAll(user.getUserDataInterpreter().getEmailAddresses().getLocal());
            }
        }
        if (getType().isExternal())
        {
            searches.addAll(getEmailAddresses(context));
        }
        
        return searches.build();
    }
    
    /**
     * Permissions come from the permissions manager of the user directory that owns this
     * principal's type.
     */
    @Override
    public Permissions getPermissions()
    {
        return type.getUserDirectory().getPermissionsManager().getPermissions(this);
    }
    
    
    /**
     * With enforcePermissions false the visibility check is skipped, so internal callers get
     * members whatever the context's rights. Non-groups add nothing.
     */
    public final void getMembersInternal(Context context, Collection<? super Principal> members,
            boolean enforcePermissions)
    {
        if (isGroup() && (!enforcePermissions || isVisibleMembers(context)))
        {
            getMembersInternalImpl(context, members, enforcePermissions);
        }
    }
    
    /**
     * Always enforces member visibility, which is what getApproximateMemberCount relies on.
     */
    public final void getMembersInternalForMemberCount(Context context, Set<Principal> countedMembers)
    {
        if (isGroup() && isVisibleMembers(context))
        {
            getMembersInternalForMemberCountImpl(context, countedMembers);
        }
    }
    
    /**
     * The default is an empty immutable set.
     */
    public Set<Principal> getAvailableMembersInternal()
    {
        return ImmutableSet.of();
    }
    
    /**
     * A user with a Traction account goes through the profile servlet's picture check, and a user
     * without one needs address book access. Groups pass without any check.
     */
    public final void checkSeeCustomProfilePicturePermissionX(Context context, ProfilePicture.DisplayType displayType)
            throws AuthenticationException
    {
        if (isUser())
        {
            User user = getTractionUser();
            if (user != null)
            {
                ProfileServlet.checkProfilePicturePermissionX(context, (User_)user, displayType);
            }
            else
            {
                context.getSecurityManager().checkAccessAddressBookX();
            }
        }
    }
    
    
    /**
     * Cache wrappers always need a preload. Other principals need one exactly when they need a
     * refresh.
     */
    protected final boolean needsPreload(PrincipalCacheFiller.Tracker tracker)
    {
        if (isCacheWrapper())
        {
            return true;
        }
        return needsRefresh(tracker);
    }
    
    /**
     * Without backing data there is nothing to refresh from. When the data may be out of date,
     * cache wrappers always refresh, and other principals leave the decision to the tracker's
     * onProcessPrincipal result.
     */
    protected final boolean needsRefresh(PrincipalCacheFiller.Tracker tracker)
    {
        if (!hasBackingData())
        {
            return false;
        }
        
        if (mayBeOutOfDate(tracker.getRequestedFreshness()))
        {
            if (isCacheWrapper())
            {
                return true;
            }
            return tracker.onProcessPrincipal(this);
        }
        
        return false;
    }
    
    
    /**
     * The cacheable class used for every principal cache get, put and remove in this class.
     */
    protected final CacheableClass cacheableClass()
    {
        return CacheableClasses.getClass(3);
    }
    
    /**
     * Looks up, or creates through creator, the cached instance keyed by this encoding. type.cast
     * throws ClassCastException if the entry for the key is of another class.
     */
    protected final <P extends Principal_> P getOrLoadWrappedInstanceFromCache(Class<P> type, CreateInstance creator)
    {
        CacheableClass cls = cacheableClass();
        
        return type.cast(CacheManager.getOrLoad(cls, new PrincipalKey(encoding, creator)));
    }

    /**
     * The fresh instance is preloaded first, so the entry that replaces the cached one is already
     * loaded. It is stored under a key built from this principal's encoding, not the fresh
     * instance's.
     */
    protected final void refreshByCreatingNewCachedInstance(PrincipalCacheFiller.Tracker tracker, Principal_ fresh,
            CreateInstance creator)
    {
        fresh.preloadForRefresh(tracker);
        
        CacheableClass cls = cacheableClass();
        CacheManager.putAndSave(fresh, null, cls, new PrincipalKey(encoding, creator), -1);
    }
    
    /**
     * Removes this principal's entry from the principal cache, using a key that carries no
     * creator.
     */
    protected final void expire()
    {
        CacheManager.remove(cacheableClass(), new PrincipalKey(encoding, null));
    }
   
    /**
     * Throws for groups, so a group principal cannot be used where a user principal is required.
     */
    protected final void checkUserNotGroupX() throws IllegalPrincipalUserMappingException
    {
        if (isGroup())
        {
            throw new IllegalPrincipalUserMappingException("Cannot use the group security principal "
                    + getEncoding() + " for a user security principal.");
        }
    }
    
    /**
     * Returns {@code true} if this principal has backing data that an
     * implementation could use to load or refresh the principal.
     * @return     {@code true} if this principal has backing data, else {@code false}
     */
    protected boolean hasBackingData()
    {
        return false;
    }

    /**
     * Cache wrappers skip tracker persistence in the helpers below, always pass the preload gate
     * and refresh without asking the tracker.
     */
    protected boolean isCacheWrapper()
    {
        return false;
    }
    
    /**
     * With a last refresh at 08:00 and a requested freshness of 09:00, this returns true.
     */
    protected boolean mayBeOutOfDate(Date requestedFreshness)
    {
        return (needsRefresh(getLastRefreshed(), requestedFreshness));
    }
    
    /**
     * No-op by default. Subclasses with backing data do their loading here.
     */
    protected void doPreload(PrincipalCacheFiller.Tracker tracker)
    {
    }
    
    /**
     * No-op by default. Subclasses with backing data do their refreshing here.
     */
    protected void doRefresh(PrincipalCacheFiller.Tracker tracker)
    {
    }
    
    /**
     * A group is visible to admins (checked with a null project) and to server admins. Otherwise
     * it is visible only when it contains the current user's personal principal.
     */
    protected final boolean testGroupVisibleDefault(Context context)
    {
        TractionSecurityManager security = context.getSecurityManager();
        if (security.checkAdminQ(null) || security.checkServerAdminQ())
        {
            return true;
        }
        else
        {
            if (contains(context.getPersonal().getPrincipal(), null))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups are expected to override this, as the messages say. The default only logs a warning
     * with a ConfigurationException carrying the stack. It adds nothing to results and does not
     * throw, so callers see an empty result.
     */
    protected void getMembersInternalImpl(Context context, Collection<? super Principal> results,
            boolean enforcePermissions)
    {
        Exception e;
        if (isGroup())
        {
            e = new ConfigurationException("getMembersInternalImpl must be "
                    + "overridden by each Principal_ representing a group.");
        }
        else
        {
            e = new ConfigurationException("getMembersInternalImpl should not be "
                    + "invoked on a Principal_ representing a user.");
        }
        Debug.logWarning(Debug.sdk, e, "This generally represents a programming issue");
    }
    
    /**
     * Counting reuses the member listing with permissions enforced. Subclasses can override it
     * with a cheaper count.
     */
    protected void getMembersInternalForMemberCountImpl(Context context, Set<Principal> countedMembers)
    {
        getMembersInternalImpl(context, countedMembers, true);
    }

    /**
     * For a type displayed as Group with id abc, this gives "Unknown Group (abc)".
     */
    protected final String getUnknownNamePlaceholder()
    {
        return "Unknown " + getObjectType().getDisplayName() + " (" + id + ")";
    }
    
    protected void addUserProfileDetailsImpl(Context context, GetPutProperty properties, User_ user)
    {
    }
    
    /**
     * Lists the principal type, then the Traction user's name and id when the user is valid,
     * followed by the optional email, description and external email lines.
     */
    private final void getDetailsForUser(Context context, Map<String, String> map, User_ user)
    {
        map.put(i18n.core("acladmin_display_principal_type_label"),
                i18n.core("acladmin_display_principal_user_type", new String[] { getType().getDisplayName() }));
        
        if (user.isValid())
        {
            map.put(i18n.core("acladmin_display_traction_user_name_label"), user.getName());
            map.put(i18n.core("acladmin_display_traction_user_id_label"), String.valueOf(user.getId()));
            // On the personalsetup handler the preferred email and the description are left out.
            if (!"personalsetup".equals(context.getUrl().getHandler()))
            {
                if (user.isNamedAccount())
                {
                    String email = user.getPreferredEmail(context);
                    if (StringUtils.isNotBlank(email))
                    {
                        map.put(i18n.core("acladmin_display_preferred_email_label"), email);
                    }
                }
                // The description is converted from HTML to plain text, and it is shown only if
                // something non-blank remains.
                String desc = Transformer.htmlToTextOnly().transform(user.getDescription());
                if (StringUtils.isNotBlank(desc))
                {
                    map.put(i18n.core("acladmin_display_other_info_label"), desc);
                }
            }
            if (isExternal() && context.getSecurityManager().checkAccessAddressBookQ())
            {
                map.put("Email Addresses", StringUtil.join(getEmailAddresses(context), ", "));
            }
        }
        else if (getType().isNative())
        {
            map.put("Status", "This built-in principal is for an account that doesn't exist yet.");
        }
    }
    
    /**
     * Only external types show email addresses, and only to callers with address book access.
     */
    private final void getDetailsForUserPrincipalWithNoAccount(Context context, Map<String, String> map)
    {
        if (getType().isExternal() && context.getSecurityManager().checkAccessAddressBookQ())
        {
            map.put("Email Addresses", StringUtil.join(getEmailAddresses(context), ", "));
        }
    }
    
    private final void getDetailsForGroup(Context context, Map<String, String> map)
    {
        map.put(i18n.core("acladmin_display_principal_type_label"),
                i18n.core("acladmin_display_principal_group_type", new String[] { getType().getDisplayName() }));
    }
    
    /**
     * Same gate as preload, but it logs as a refresh. It is used only when a fresh cached instance
     * is built by refreshByCreatingNewCachedInstance.
     */
    private final void preloadForRefresh(PrincipalCacheFiller.Tracker tracker)
    {
        if (needsPreload(tracker))
        {
            if (!isCacheWrapper())
            {
                Debug.auth.println("Refreshing ", this);
            }
            doPreload(tracker);
        }
    }

    /**
     * Returns metadata of one collection type, trying sources in order. The first is the in-memory
     * current object; then, for principals not for use, the persisted tracker copy; then the
     * retriever. The chosen object is passed to setter before it is returned, so the caller's
     * field stays in step. A retrieved object is persisted only for for-use principals.
     */
    protected final <T extends MetadataObject> T getOrLoadMetadata(T current,
            PrincipalMetadataCollectionType type, Date requestedFreshness,
            Function<PrincipalMetadataCollection, T> data2obj, Supplier<T> retriever,
            boolean useExpiredOnRetrievalFailure, Consumer<T> setter)
    {
        // A null argument falls back to this principal's own requested freshness.
        if (requestedFreshness == null)
        {
            requestedFreshness = getRequestedFreshness();
        }
        
        // For example, a current object refreshed at 08:00, with a 09:00 request, fails this test
        // and goes on to the slower sources.
        if (current != null && !needsRefresh(current.getLastRefreshed(), requestedFreshness))
        {
            return current;
        }
        
        boolean forUse = isForUse();
        
        PrincipalMetadataCollection expired = null;
        // Only principals that are not for use read the persisted copy. For-use principals go
        // straight to the retriever once their in-memory object is stale.
        if (!forUse)
        {
            PrincipalMetadataCollection data = loadPrincipalData(type);
            if (data != null)
            {
                if (needsRefresh(data.getLastUpdated(), requestedFreshness))
                {
                    // A stale persisted copy is kept as a fallback in case the retriever fails.
                    expired = data;
                }
                else
                {
                    @SuppressWarnings("null")
                    T loadedFromTracker = data2obj.apply(data);
                    if (loadedFromTracker != null)
                    {
                        setter.accept(loadedFromTracker);
                        return loadedFromTracker;
                    }
                    // A conversion that returns null falls through to the retriever.
                    Debug.logWarning("Failed to create a MetadataObject from " + data);
                }
            }
        }
        
        T loadedFromSource;
        try
        {
            loadedFromSource = retriever.get();
        }
        catch (RuntimeException e)
        {
            // Only RuntimeException is caught. A stale persisted copy is used only when the caller
            // allowed it and it converts; otherwise the original exception is rethrown.
            if (expired != null && useExpiredOnRetrievalFailure)
            {
                @SuppressWarnings("null")
                T loadedFromExpired = data2obj.apply(expired);
                if (loadedFromExpired != null)
                {
                    Debug.logError(e, "Failed to retrieve updated persisted data (type = "
                            + type + "); using expired local data.");
                    setter.accept(loadedFromExpired);
                    return loadedFromExpired;
                }
                Debug.logWarning("Failed to create a MetadataObject from " + expired);
            }
            throw e;
        }
        // A null from the retriever is rejected with a NullPointerException rather than stored.
        Objects.requireNonNull(loadedFromSource, "new metadata object loaded from the identity service");
        
        // For-use principals persist the fresh object, using its own refresh time as the
        // collection's last-updated date. A failed save is only logged, and the object is still
        // returned.
        if (forUse)
        {
            Map<String, String> props = new LinkedHashMap<>();
            loadedFromSource.save(SimpleProperties.asGetPutProperty(props));
            savePrincipalData(type, props, loadedFromSource.getLastRefreshed());
        }
        
        setter.accept(loadedFromSource);
        return loadedFromSource;
    }
    
    /**
     * Cache wrappers return null without reading the tracker.
     */
    protected final PrincipalMetadataCollection loadPrincipalData(PrincipalMetadataCollectionType type)
    {
        if (isCacheWrapper())
        {
            return null;
        }
        return Principal_.loadPrincipalData(getEncodingParts(), type);
    }
    
    /**
     * Builds a collection from the properties and saves it. The collection is returned even if
     * saving failed, because the static save only logs failures.
     */
    protected final PrincipalMetadataCollection savePrincipalData(PrincipalMetadataCollectionType type,
            Map<? super String, ?> properties, Date lastUpdated)
    {
        if (isCacheWrapper())
        {
            return null;
        }
        PrincipalMetadataCollection data = DefaultPrincipalMetadataCollection.createInstance(
                getEncodingParts(), type, properties, lastUpdated);
        savePrincipalData(data);
        return data;
    }
    
    /**
     * Cache wrappers return null. Other principals get the static update's result, which is null
     * for invalid parts or on failure.
     */
    protected final PrincipalMetadataCollection updatePrincipalData(PrincipalMetadataCollectionType type,
            Map<? super String, ?> changes)
    {
        if (isCacheWrapper())
        {
            return null;
        }
        return Principal_.updatePrincipalData(getEncodingParts(), type, changes);
    }
    
    /**
     * Cache wrappers return false without clearing anything.
     */
    protected final boolean removePrincipalData(PrincipalMetadataCollectionType type)
    {
        if (isCacheWrapper())
        {
            return false;
        }
        return Principal_.removePrincipalData(getEncodingParts(), type);
    }
    
    /**
     * Defaults to true. Returning false changes several paths: getOrLoadMetadata reads persisted
     * data and stops persisting retrieved data, getTractionUser returns null, requested freshness
     * becomes NEVER_REFRESHED, and fast mode no longer restricts lookups.
     */
    protected boolean isForUse()
    {
        return true;
    }
    
    /**
     * For-use principals follow the process-wide threshold. Others use the fixed NEVER_REFRESHED
     * date.
     */
    protected Date getRequestedFreshness()
    {
        if (isForUse())
        {
            return currentRequestedFreshness;
        }
        
        return NEVER_REFRESHED;
    }
    
    /**
     * Invalid principals get no manager. Each call builds a new adapter over the engine's profile
     * picture manager, keyed by this principal's encoding parts.
     */
    public final EntityProfilePictureManager<Principal_> getProfilePictureManager()
    {
        if (isValid())
        {
            return new PrincipalProfilePictureManagerAdapter(Engine.admin.getProfilePictureManager(), getEncodingParts());
        }
        return null;
    }
    
    /**
     * Null by default, which makes getProfilePicture use the default picture.
     */
    public ProfilePictureProperty getCustomProfilePicture()
    {
        return null;
    }
    
    /**
     * Null by default.
     */
    public ProfilePictureProperty getCustomProfilePictureIfPresent()
    {
        return null;
    }
    
    /**
     * Null by default, meaning no refresh date is known for the profile picture.
     */
    public Date getProfilePictureLastRefreshed()
    {
        return null;
    }
    
    protected void onProfilePictureAdded(ProfilePictureManager.StoredPicture stored) throws IOException
    {
        //  We add it to the local associated user
        PrincipalUtil.addAndSetProfilePictureForAssociatedUser(this, stored, false);
    }
    
    /**
     * The default reports that no refresh was performed.
     */
    public boolean refreshProfileIfOutdated() throws IOException
    {
        return false;
    }
    
    /**
     * The default throws a MessageException naming the principal. Subclasses that support profile
     * refresh override it.
     */
    public void refreshProfile() throws IOException
    {
        throw new MessageException("Profile refresh not supported for " + getDisplayName() + " (" + getEncoding() + ").");
    }
    
    /**
     * The default reports that no external picture was refreshed.
     */
    public boolean refreshExternalProfilePicture() throws IOException
    {
        return false;
    }
    
    /**
     * The default reports that no external picture was removed.
     */
    public boolean removeExternalProfilePicture() throws IOException
    {
        return false;
    }
    
    /**
     * Retrieval-heavy {@link Principal} methods e.g. group-member retrieval methods, should call this method,
     * and if it returns {@code true}, should only attempt to get detail from local cached details; not by contacting identity sources.
     * @see ThreadLocalData_#inFastMode()
     */
    protected final boolean useLocallyCachedDetailsOnly()
    {
        // Fast mode applies only to for-use principals; others may still contact identity sources.
        if (ThreadLocalData_.inFastMode() && isForUse())
        {
            return true;
        }
        return false;
    }
    
    /**
     * Looks up the mapped Traction user through the journal's permissions cache. A null result is
     * handled by getDetails as a user principal with no account.
     */
    protected User_ tractionUser()
    {
        return ServerAdmin.getJournalInfo().getPermissionsCache().getUserFromPrincipal(this);
    }

    
    /**
     * Starts the meter's timer; when it ends, the retrieval duration is checked for performance issues.
     */
    public final Resource startRetrievalTimer(Meter meter)
    {
        // The callback captures the meter, so the performance check can name it when the timer
        // ends.
        return meter.getTimer().start(retrievalDuration -> checkRetrievalDuration(meter, retrievalDuration));
    }
    
    /**
     * Compares the duration against the user directory's external group member duration checker.
     * The message naming the meter and this principal is passed as a supplier rather than as a
     * ready-made string.
     */
    private final void checkRetrievalDuration(Meter meter, Duration retrievalDuration)
    {
        Debug.checkPerformanceIssue
        (
            Debug.extidentity,
            null,
            type.getUserDirectory().getExtGroupMembersDurationChecker(),
            retrievalDuration,
            () -> meter.getQualifiedName() + " for " + this
        );
    }
}
