/*
 * Represents an Active Directory group and answers membership either by asking the candidate
 * principal for its own memberOf data or by checking this group's member ID set. The member set
 * starts as the NOT_LOADED sentinel and is filled through getOrLoadMetadata. That call is given a
 * parser for persisted MEMBERS metadata and a directory query, and stores its result via the
 * synchronized setter. Member IDs are turned into principals by add when members are listed.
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
import java.util.stream.Collectors;

public final class ActiveDirectoryGroup extends ActiveDirectoryPrincipal
{
	/**
	 * Read and written only through the synchronized getCurrentMembers and setMembers; starting
	 * invalid makes the first lookup load.
	 */
	private MembersActiveDirectoryIDs members = MembersActiveDirectoryIDs.NOT_LOADED;

	protected static final class MembersActiveDirectoryIDs extends ActiveDirectoryIDCollection<TreeSet<ActiveDirectoryID>>
	{
		/**
		 * Shared empty, invalid placeholder; getMembers passes null in its place so a real set
		 * gets loaded.
		 */
		public static final MembersActiveDirectoryIDs NOT_LOADED = new MembersActiveDirectoryIDs(false, new TreeSet<ActiveDirectoryID>(), NEVER_REFRESHED);
	
		/**
		 * Rebuilds the member set from persisted properties, mapping each stored GUID to an ID for
		 * this directory type. It returns null when the "ids" property is absent. The refresh
		 * stamp is the time of this load, not the persisted update time.
		 */
		public static final MembersActiveDirectoryIDs load(final ActiveDirectoryType adType, final PrincipalMetadataCollection membersData)
		{
			final GetProperty props = membersData.asGetProperty();
			if(!props.hasProperty("ids"))
			{
				return null;
			}

			final TreeSet<ActiveDirectoryID> ids = SimpleProperties.loadSet(props, "ids")
					.stream()
					.map(guidToADIDCreator(adType))
					.collect(Collectors.toCollection(TreeSet::new));

			return new MembersActiveDirectoryIDs(true, ids, new Date());
		}
		
		private MembersActiveDirectoryIDs(final boolean valid, final TreeSet<ActiveDirectoryID> ids, final Date lastRefreshed) 
		{
			super(valid, ids, lastRefreshed);
		}
	}

	public ActiveDirectoryGroup(final ActiveDirectoryType type, final String id, final String encoding)
	{
		super(type, id, StandardObjectTypeImpl.GROUP, encoding);
	}

	@Override
	public boolean contains(final Principal other, final Set<Object> skip)
	{
		// Only directory principals can match, and a principal equal to this group counts as
		// contained.
		if(other instanceof AbstractActiveDirectoryPrincipal)
		{
			if(equals(other))
			{
				return true;
			}
			return containsActiveDirectoryPrincipal((AbstractActiveDirectoryPrincipal) other);
		}

		return false;
	}

	/**
	 * Without an ID for this group nothing can match. With direct memberOf queries enabled, the
	 * other principal checks its own groups. Otherwise the member set is loaded if needed and
	 * tested for the other principal's exact ID.
	 */
	private final boolean containsActiveDirectoryPrincipal(final AbstractActiveDirectoryPrincipal otherADPrincipal)
	{
		final ActiveDirectoryID adid = getADID();
		if(adid == null)
		{
			return false;
		}

		if(getActiveDirectoryType().useDirectMemberOfQueries())
		{
			return otherADPrincipal.isActiveDirectoryGroupMemberOf(adid);
		}

		final ActiveDirectoryID otherAdid = otherADPrincipal.getADID();
		return otherAdid != null && getMembers().getIds().contains(otherAdid);
	}

	/**
	 * Uses the caller's freshness so members are already loaded when the indirect memberOf search
	 * runs.
	 */
	@Override
	protected final void preloadForIndirectMemberOfGroupsSearch(final Date requestedFreshness)
	{
		// Make sure our members are preloaded.
		getMembers(requestedFreshness);
	}

	@Override
	public final Set<Principal> getAvailableMembersInternal()
	{
		final Set<Principal> memberPrincipals = new LinkedHashSet<>();

		add(getMembers().getIds(), memberPrincipals);

		return memberPrincipals;
	}


	/**
	 * Same ID set as getAvailableMembersInternal; context and enforcePermissions play no part
	 * here.
	 */
	@Override
	protected final void getMembersInternalImpl(final Context context, final Collection<? super Principal> members, final boolean enforcePermissions)
	{
		add(getMembers().getIds(), members);
	}

	private final MembersActiveDirectoryIDs getMembers()
	{
		return getMembers(null);
	}
	
	/**
	 * Passes the current members only when valid, so the NOT_LOADED sentinel forces a load; the
	 * whole call is timed under the members meter, and the timer closes even if loading throws.
	 */
	private final MembersActiveDirectoryIDs getMembers(final Date requestedFreshness)
	{
		final MembersActiveDirectoryIDs currentMembers = getCurrentMembers();
		try(final Resource runningTimer = Meter.extIdentityGetOrRetrieveMembers.getTimer().start())
		{
			return getOrLoadMetadata(
					currentMembers.isValid() ? currentMembers : null,
					StandardPrincipalMetadataCollectionType.MEMBERS,
					requestedFreshness,
					pdc -> getMembersFromData(pdc),
					() -> getMembersFromAD(requestedFreshness),
					true,
					ids -> setMembers(ids));
		}
	}
	
	/**
	 * Synchronized with setMembers so a reader sees the set most recently stored.
	 */
	@Override
	protected synchronized MembersActiveDirectoryIDs getCurrentMembers()
	{
		return members;
	}

	private final synchronized void setMembers(MembersActiveDirectoryIDs newMembers)
	{
		this.members = newMembers;
	}

	private final MembersActiveDirectoryIDs getMembersFromData(final PrincipalMetadataCollection membersData)
	{
		return MembersActiveDirectoryIDs.load(getActiveDirectoryType(), membersData);
	}

	/**
	 * Has the group's directory ID fill a sorted set, so duplicate member IDs collapse; the result
	 * is stamped valid as of now.
	 */
	private final MembersActiveDirectoryIDs getMembersFromAD(final Date requestedFreshness)
	{
		final TreeSet<ActiveDirectoryID> memberIds = new TreeSet<>();
		getADID().getMembers(memberIds, requestedFreshness);
		return new MembersActiveDirectoryIDs(true, memberIds, new Date());
	}
}
