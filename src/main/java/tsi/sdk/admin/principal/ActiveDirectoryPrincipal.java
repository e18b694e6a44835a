/*
 * Represents a directory user or group whose data comes from an ActiveDirectoryID that is resolved
 * from the principal's GUID. LDAP attributes, names, email addresses and the security ID are all
 * read through that ID, and each read may replace the ID with a refreshed one via
 * ActiveDirectoryIDService.getUpdatedID and setADID. Group membership is cached as a
 * MemberOfActiveDirectoryIDs snapshot, taken either from persisted metadata or from the directory.
 * The two mutable fields, adid and memberOf, are shared between threads and are only swapped whole
 * through synchronized accessors. Preload and refresh both fetch LDAP data first and then
 * membership, using the direct or indirect strategy chosen by the type's configuration.
 */
package tsi.sdk.admin.principal;

import com.bralatix.admin.ldap.HasLdapAttributes;
import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapQueryOption;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.cache.PersistedObject;
import com.bralatix.sdk.util.meter.Meter;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.DefaultPrincipalEncodingParts;

public abstract class ActiveDirectoryPrincipal
        extends AbstractActiveDirectoryPrincipal
        implements HasLdapAttributes {
    
    /**
     * Current directory ID for this principal; it is replaced whole (never mutated here) by
     * setADID when a refresh or merge yields a new object.
     */
    private ActiveDirectoryID adid;
    /**
     * Starts as the NOT_LOADED sentinel and is replaced by setMemberOf once membership is read
     * from stored metadata or from the directory.
     */
    private MemberOfActiveDirectoryIDs memberOf;
    
    /**
     * Holds an unchanging set of IDs plus a validity flag and a refresh time. It is persisted as a
     * single list property under "ids", which is the same key load reads back.
     */
    protected static abstract class ActiveDirectoryIDCollection<C extends Set<ActiveDirectoryID>>
            implements Principal_.MetadataObject {
        
        protected static final String PROP_NAME_IDS = "ids";
        
        private final boolean valid;
        private final C ids;
        
        private final Date lastRefreshed;
        
        /**
         * Maps each stored GUID string back to an ID through the service, so a loaded snapshot
         * holds shared ID objects rather than raw strings.
         */
        protected static final Function<String, ActiveDirectoryID> guidToADIDCreator(ActiveDirectoryType adType) {
            return guidSpec -> ActiveDirectoryIDService.getIDForGUID(adType, guidSpec, false);
        }
        
        protected ActiveDirectoryIDCollection(boolean valid,
                                              C ids,
                                              Date lastRefreshed) {
            this.valid = valid;
            this.ids = ids;
            this.lastRefreshed = lastRefreshed;
        }
        
        @Override
        public final Date getLastRefreshed() {
            return lastRefreshed;
        }
        
        @Override
        public final void save(GetPutProperty properties) {
            SimpleProperties.saveListSingleProperty(
                    properties,
                    PROP_NAME_IDS,
                    ids,
                    true,
                    false);
        }

        @Override
        public final int getApproximateByteSize() {
            // Size estimate is 8 bytes of overhead plus 4 per entry plus each ID's own size. For
            // example, two IDs of 16 bytes each give 8 + 20 + 20 = 48.
            long ret = 8; // setup
            for (ActiveDirectoryID id : ids) {
                ret += 4 + id.bytesize();
            }
            return (int) ret;
        }
       
        public final boolean isValid() {
            return valid;
        }

        public final Set<ActiveDirectoryID> getIds() {
            // Returns a read-only view, so callers cannot change the snapshot.
            return Collections.unmodifiableSet(ids);
        }
        
        public final boolean contains(ActiveDirectoryID id) {
            return ids.contains(id);
        }
        
    }
    
    protected static final class MemberOfActiveDirectoryIDs
                extends ActiveDirectoryIDCollection<HashSet<ActiveDirectoryID>> {
        
        /**
         * Shared sentinel that is invalid, empty and never refreshed. getMemberOf passes null
         * instead of an invalid snapshot, so this value always leads to a fresh load.
         */
        public static final MemberOfActiveDirectoryIDs NOT_LOADED =
                new MemberOfActiveDirectoryIDs(false, new HashSet<ActiveDirectoryID>(), Principal.NEVER_REFRESHED);
        
        public static final MemberOfActiveDirectoryIDs load(ActiveDirectoryType adType,
                                                            PrincipalMetadataCollection memberOfData) {
            GetProperty props = memberOfData.asGetProperty();
            // Returns null rather than an empty snapshot when nothing was stored, so missing data
            // can be told apart from a stored empty list.
            if (!props.hasProperty(PROP_NAME_IDS)) {
                return null;
            }
            
            HashSet<ActiveDirectoryID> ids =
                    SimpleProperties.loadSet(props, PROP_NAME_IDS)
                            .stream()
                            .map(guidToADIDCreator(adType))
                            .collect(Collectors.toCollection(HashSet::new));
            
            // The refresh time is the moment of loading, not the time the data was originally
            // stored.
            return new MemberOfActiveDirectoryIDs(
                    true,
                    ids,
                    new Date());
        }
        
        private MemberOfActiveDirectoryIDs(boolean valid,
                                           HashSet<ActiveDirectoryID> groupIds,
                                           Date lastRefreshed) {
            super(valid, groupIds, lastRefreshed);
        }
        
    }
    
    public ActiveDirectoryPrincipal(ActiveDirectoryType type,
                                    String id,
                                    Principal_.StandardObjectTypeImpl objectType,
                                    String encoding) {
        super(type, id, objectType, encoding);
        
        // The GUID-based ID is resolved eagerly, and membership starts unloaded until first asked
        // for.
        this.adid = ActiveDirectoryIDService.getIDForGUID(type, id, false);
        memberOf = MemberOfActiveDirectoryIDs.NOT_LOADED;
    }
    
    @Override
    public final boolean isValid() {
        return getLdapData().isValidAndComplete();
    }

    /**
     * Adopts the other ID when none is held yet; otherwise it folds the other ID into the existing
     * object instead of swapping the reference.
     */
    @Override
    protected final void mergeID(ActiveDirectoryID otherAdid) {
        ActiveDirectoryID currentAdid = getCurrentADID();
        if (currentAdid == null) {
            setADID(otherAdid);
        } else {
            currentAdid.merge(otherAdid);
        }
    }
    
    /**
     * Reports the older of the ID's and the membership data's refresh times, so the principal
     * counts as only as fresh as its stalest part.
     */
    @Override
    public Date getLastRefreshed() {
        return PersistedObject.getOldest(getCurrentADID(), getCurrentMembershipData());
    }
    
    /**
     * Picks the member-of snapshot or the members snapshot according to the type's
     * membership-query setting; getCurrentMembers yields null unless a subclass overrides it.
     */
    protected final ActiveDirectoryIDCollection<?> getCurrentMembershipData() {
        if (getActiveDirectoryType().useDirectMemberOfQueries()) {
            return getCurrentMemberOf();
        }
        return getCurrentMembers();
    }
    
    @Override
    public final ActiveDirectoryID getADID() {
        return getADID(null);
    }
    
    protected final synchronized ActiveDirectoryID getCurrentADID() {
        return adid;
    }
    
    @Override
    public final String getDefaultAccountName() {
        LdapData currentLdapData = getLdapData();
        String sam = currentLdapData.getSAMAccountName();
        if (sam != null) {
            return sam;
        }
        return currentLdapData.getCommonName();
    }
    
    protected final LdapData getLdapData() {
        return getLdapData(null);
    }
    
    /**
     * Goes through getADID, so every LDAP read may first replace the held ID with an updated one.
     */
    protected final LdapData getLdapData(Date requestedFreshness) {
        return getADID().getLdapData(requestedFreshness);
    }
    
    @Override
    public final String getFullName() {
        String cn = getLdapData().getCommonName();
        // A common name of "Unknown" counts as no name, and the method returns null.
        if ("Unknown".equals(cn)) {
            return null;
        }
        return cn;
    }
    
    @Override
    public final Set<String> getEmailAddressesImpl() {
        return getLdapData().getEmailAddresses();
    }
    
    @Override
    public final String getSecurityId() {
        return getLdapData().getSID();
    }

    /**
     * Falls back in order: the encoding when there is no LDAP data, then a real common name, then
     * a labelled form. For example, with sam "S" and encoding "E", the result is "Unknown (S; E)".
     * If E already ends with S, the sam is left out and the result is "Unknown (E)".
     */
    @Override
    public final String getName() {
        LdapData currentLdapData = getLdapData();
        if (currentLdapData == null) {
            // nothing yet
            return encoding;
        }
        String cn = currentLdapData.getCommonName();
        if (!"Unknown".equals(cn)) {
            return cn;
        }
        String sam = currentLdapData.getSAMAccountName();
        if (!StringUtils.isBlank(sam) && !encoding.endsWith(sam)) {
            return "Unknown (" + sam + "; " + encoding + ")";
        }
        return "Unknown (" + encoding + ")";
    }
    
    @Override
    public final void getMemberOf(Context context, Collection<? super Principal> memberOf) {
        super.getMemberOf(context, memberOf);
        if (isVisible(context)) {
            add(getActiveDirectoryMemberOf(), memberOf);
        }
    }

    protected final void add(Iterable<ActiveDirectoryID> ids,
                             Collection<? super Principal> collection) {
        for (ActiveDirectoryID id : ids) {
            collection.add(id.getPrincipal());
        }
    }

    @Override
    public final void getDetails(Context context, Map<String, String> map) {
        super.getDetails(context, map);
        ActiveDirectoryID adid = getADID();
        if (adid == null) {
            map.put(i18n.core("Error"), "Failed to retrieve the details for this principal.");
            
            return;
        }
        
        getDetails(context, map, adid);
        adid.addDetails(context, map);
    }
    
    @Override
    protected final void doPreload(PrincipalCacheFiller.Tracker tracker) {
        getLdapData(tracker.getRequestedFreshness());
        if (getActiveDirectoryType().useDirectMemberOfQueries()) {
            preloadForDirectMemberOfGroupsSearch(tracker.getRequestedFreshness());
        } else {
            preloadForIndirectMemberOfGroupsSearch(tracker.getRequestedFreshness());
        }
    }

    @Override
    protected final void doRefresh(PrincipalCacheFiller.Tracker tracker) {
        doPreload(tracker);
    }

    private final void preloadForDirectMemberOfGroupsSearch(Date requestedFreshness) {
        getMemberOf(requestedFreshness);
    }
    
    protected abstract void preloadForIndirectMemberOfGroupsSearch(Date requestedFreshness);

    @Override
    public final LdapAttributes getLdapAttributes(String[] attributes) {
        // Reads the field directly, without the refresh done by getADID, and returns null when no
        // ID is held yet.
        if (adid == null) {
            return null;
        }
        return adid.findAttributes(attributes, EnumSet.noneOf(LdapQueryOption.class));
    }
    
    @Override
    public final Iterable<ActiveDirectoryID> getActiveDirectoryMemberOf() {
        return getMemberOf().getIds();
    }

    @Override
    public final boolean isActiveDirectoryGroupMemberOf(ActiveDirectoryID group) {
        return getMemberOf().contains(group);
    }
    
    public final PrincipalEncodingParts getTractionEncodingParts() {
        // The parts are the type name, "g" for groups or "u" for users, and the principal ID.
        return DefaultPrincipalEncodingParts.forParts(type.getName(), isGroup() ? "g" : "u", getId());
    }
    
    private final MemberOfActiveDirectoryIDs getMemberOf() {
        return getMemberOf(null);
    }
    
    /**
     * The timer is closed by try-with-resources even when loading throws. getOrLoadMetadata
     * receives the current snapshot (or null if it is invalid), a parser for stored metadata, a
     * directory loader and setMemberOf as the place to store the result.
     */
    private final MemberOfActiveDirectoryIDs getMemberOf(Date requestedFreshness) {
        MemberOfActiveDirectoryIDs currentMemberOf = getCurrentMemberOf();
        try (Resource runningTimer = Meter.extIdentityGetOrRetrieveMemberOf.getTimer().start()) { // could load cache
            return getOrLoadMetadata(
                    currentMemberOf.isValid() ? currentMemberOf : null,
                    StandardPrincipalMetadataCollectionType.MEMBER_OF,
                    requestedFreshness,
                    this::getMemberOfFromData,
                    () -> loadMemberOfFromAD(requestedFreshness),
                    true,
                    this::setMemberOf);
        }
    }

    protected ActiveDirectoryIDCollection<?> getCurrentMembers() {
        return null;
    }
    
    protected final synchronized MemberOfActiveDirectoryIDs getCurrentMemberOf() {
        return memberOf;
    }
    
    protected void getDetails(Context context, Map<String,String> map, ActiveDirectoryID adid) {
        // Details are added only for callers that pass the admin check.
        if (!context.getSecurityManager().checkAdminQ(null)) {
            return;
        }
        
        LdapAttributes attrs = adid.findAttributes(
                new String[]{
                    "distinguishedName",
                    "userPrincipalName"
                },
                EnumSet.of(LdapQueryOption.FAIL_SILENTLY));
        // When the attribute lookup yields nothing, the distinguished name defaults to "Unknown";
        // otherwise the attributes' own distinguished name is the fallback.
        String dn = SimpleProperties.loadString(
        		attrs, "distinguishedName",
        		(attrs == null) ? "Unknown" : attrs.getDistinguishedName());
        String upn = SimpleProperties.loadString(attrs, "userPrincipalName", "Unknown");
        
        if (attrs != null) {
        	String ldapName = attrs.getLdapName();
        	// The location is shown only when the LDAP name differs from the distinguished name. A
        	// space is added after each comma, so "CN=a,DC=b" becomes "CN=a, DC=b".
        	if ((ldapName != null) && !ldapName.equals(dn)) {
	            map.put("Location", StringUtil.findReplace(ldapName, ",", ", "));
	        }
        }

        if (dn != null) {
            map.put(i18n.core("acladmin_display_distinguished_name_label"), StringUtil.findReplace(dn, ",", ", "));
        }
      
        if (upn != null) {
            map.put(i18n.core("acladmin_display_user_principal_name_label"), upn);
        }
        
        // principal detail
        String sid = getSecurityId();
        if (sid != null) {
            map.put("Security ID", sid);
        }
    }

    private final synchronized void setMemberOf(MemberOfActiveDirectoryIDs newMemberOf) {
        this.memberOf = newMemberOf;
    }

    private final MemberOfActiveDirectoryIDs getMemberOfFromData(PrincipalMetadataCollection membersData) {
        return MemberOfActiveDirectoryIDs.load(getActiveDirectoryType(), membersData);
    }

    /**
     * Builds a new valid snapshot from the groups the current ID reports at the requested
     * freshness, stamped with the current time.
     */
    private final MemberOfActiveDirectoryIDs loadMemberOfFromAD(Date requestedFreshness) {
        HashSet<ActiveDirectoryID> groupIds = new HashSet<>();
        getADID().getMemberOfGroups(groupIds, requestedFreshness);

        return new MemberOfActiveDirectoryIDs(
                true,
                groupIds,
                new Date());
    }
    
    private final ActiveDirectoryID getADID(Date requestedFreshness) {
        // The service may return a newer ID, and it is given setADID so it can store that ID on
        // this principal.
        return ActiveDirectoryIDService.getUpdatedID(adid, requestedFreshness, this::setADID);
    }
    
    /**
     * Synchronized, like getCurrentADID.
     */
    private final synchronized void setADID(ActiveDirectoryID newAdid) {
        adid = newAdid;
    }

}
