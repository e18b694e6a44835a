/*
 * Models an Active Directory group whose member IDs are cached in a MembersActiveDirectoryIDs
 * snapshot. Membership reads go through getMembers, which hands the current snapshot (if valid) to
 * getOrLoadMetadata together with a loader from stored metadata, a loader that queries the
 * directory, and setMembers to keep the result. The members field is read and replaced under the
 * instance lock. contains first matches by encoding, then either asks the other principal for a
 * memberOf check or looks its ID up in the cached member set, depending on the type's setting.
 */
package tsi.sdk.admin.principal;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.meter.Meter;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * An Active Directory principal that represents groups
 * defined in the Active Directory LDAP server, which is organized as a tree spanning
 * one or more Domains, each of which belongs to an ActiveDirectory.
 */
public final class ActiveDirectoryGroup extends ActiveDirectoryPrincipal {
    /**
     * Starts as NOT_LOADED, whose valid flag is false, so the first getMembers call passes no
     * current snapshot and a load is required.
     */
    private MembersActiveDirectoryIDs members = MembersActiveDirectoryIDs.NOT_LOADED;

    protected static final class MembersActiveDirectoryIDs extends ActiveDirectoryIDCollection<TreeSet<ActiveDirectoryID>> {
        /**
         * Shared sentinel with an empty set and the never-refreshed marker; it is never handed on
         * as current data because it is invalid.
         */
        public static final MembersActiveDirectoryIDs NOT_LOADED = new MembersActiveDirectoryIDs(false, new TreeSet<>(), Principal.NEVER_REFRESHED);

        public static final MembersActiveDirectoryIDs load(final ActiveDirectoryType adType, final PrincipalMetadataCollection membersData) {
            final GetProperty props = membersData.asGetProperty();
            // Stored metadata without an ids property yields null instead of an empty snapshot, so
            // absence stays distinguishable from a group with no members.
            if (!props.hasProperty("ids")) {
                return null;
            }
            else {
                final TreeSet<ActiveDirectoryID> ids = new TreeSet<>();
                addIds(adType, SimpleProperties.loadSet(props, "ids"), ids);
                // The refresh time is the moment of loading, not a time read from the stored data.
                return new MembersActiveDirectoryIDs(true, ids, new Date());
            }
        }

        private MembersActiveDirectoryIDs(final boolean valid, final TreeSet<ActiveDirectoryID> ids, final Date lastRefreshed) {
            super(valid, ids, lastRefreshed);
        }
    }

    public ActiveDirectoryGroup(final ActiveDirectoryType type, final String id, final String encoding) {
        super(type, id, ObjectTypeImpl.GROUP, encoding);
    }

    @Override
    public final boolean isGroup() {
        return true;
    }

    @Override
    public boolean contains(final Principal other, final Set<Object> skip) {
        if (other instanceof AbstractActiveDirectoryPrincipal) {
            // A case-insensitive encoding match counts as containment, so a group contains itself.
            if (encoding.equalsIgnoreCase(other.getEncoding())) {
                return true;
            }
            else {
                return containsActiveDirectoryPrincipal((AbstractActiveDirectoryPrincipal)other);
            }
        }
        else {
            return false;
        }
    }

    /**
     * Checks if this instance contains an ActiveDirectoryPrincipal.
     * @param otherADPrincipal the ActiveDirectoryPrincipal to look for
     * @return whether this instance contains the ActiveDirectoryPrincipal
     */
    private final boolean containsActiveDirectoryPrincipal(final AbstractActiveDirectoryPrincipal otherADPrincipal) {
        final ActiveDirectoryID adid = getADID();
        // Without this group's own AD ID neither lookup path can match anything.
        if (adid == null) {
            return false;
        }
        else if (getType().useDirectMemberOfQueries()){
            // In direct memberOf mode the other principal is asked, so this group's member list is
            // not loaded.
            return otherADPrincipal.isActiveDirectoryGroupMemberOf(adid);
        }
        else{
            final ActiveDirectoryID otherAdid = otherADPrincipal.getADID();
            // A principal with no AD ID is never a member; only IDs gathered into this group's
            // member snapshot are checked.
            return otherAdid != null && getMembers().getIds().contains(otherAdid);
        }
    }

    @Override
    protected final void preloadForIndirectMemberOfGroupsSearch(final Date requestedFreshness) {
        // The returned snapshot is discarded; the call only brings the cache up to the requested
        // freshness.
        getMembers(requestedFreshness);
    }

    @Override
    public final Set<Principal> getAvailableMembersInternal() {
        final Set<Principal> memberPrincipals = new LinkedHashSet<Principal >();
        add(getMembers().getIds(), memberPrincipals);
        return memberPrincipals;
    }

    @Override
    protected final void getMembersInternalImpl(final Context context, final Collection<? super Principal> members, final boolean enforcePermissions) {
        add(getMembers().getIds(), members);
    }

    /**
     * Returns the Active Directory members set
     * @return the Active Directory user members set
     */
    private final MembersActiveDirectoryIDs getMembers() {
        return getMembers(null);
    }

    private final MembersActiveDirectoryIDs getMembers(final Date requestedFreshness) {
        final MembersActiveDirectoryIDs currentMembers = getCurrentMembers();
        // The timer covers the whole get-or-retrieve and is closed by try-with-resources even if
        // loading throws.
        try (final Resource timer = Meter.extIdentityGetOrRetrieveMembers.getTimer().start()) {
            // An invalid snapshot is passed as null so getOrLoadMetadata treats it as absent.
            return
                getOrLoadMetadata(
                    currentMembers.isValid() ? currentMembers : null,
                    StandardPrincipalMetadataCollectionType.MEMBERS,
                    requestedFreshness,
                    this::getMembersFromData,
                    () -> getMembersFromAD(requestedFreshness),
                    true,
                    this::setMembers
                );
        }
    }

    @Override
    protected synchronized MembersActiveDirectoryIDs getCurrentMembers() {
        // Synchronized with setMembers so readers see the latest stored snapshot reference.
        return members;
    }

    private final synchronized void setMembers(final MembersActiveDirectoryIDs newMembers) {
        members = newMembers;
    }

    private final MembersActiveDirectoryIDs getMembersFromData(final PrincipalMetadataCollection membersData) {
        return MembersActiveDirectoryIDs.load(getType(), membersData);
    }

    private final MembersActiveDirectoryIDs getMembersFromAD(final Date requestedFreshness) {
        final TreeSet<ActiveDirectoryID> memberIds = new TreeSet<>();
        // The member set is filled from the directory through this group's AD ID and stamped with
        // the current time below.
        getADID().getMembers(memberIds, requestedFreshness);
        return new MembersActiveDirectoryIDs(true, memberIds, new Date());
    }
}
