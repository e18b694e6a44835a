/*
 * Represents a group principal in the traction namespace, backed by a LiveGroupDefinition that may
 * be missing. getInstance returns the definition's own principal when one exists; otherwise it
 * builds a principal with no definition, which is invalid, uses the unknown-name placeholder, has
 * no project and has no members. Containment, membership and project scope all delegate to the
 * definition. Preload and refresh stamp lastRefreshed and then cascade into each direct member,
 * fetched at the tracker's requested freshness.
 */
package tsi.sdk.admin.principal;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalCacheFiller;

import core.traction.sdk.admin.LiveGroupDefinition;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public final class TractionGroup extends Principal_ {

	/**
	 * Each group encoding is this prefix followed by the local id, as built by
	 * tractionGroupPrincipalEncoding.
	 */
	public static final String ENCODING_PREFIX =
		"traction:" + Principal.StandardObjectType.GROUP.getEncodingPart() + ":";


	public static final TractionGroup getInstance(String id)
	{
		LiveGroupDefinition definition = LiveGroupDefinition.getInstance(id);
		// A principal built here has a null definition, so the placeholder-and-empty behaviour of
		// the accessors below applies to it.
		if (definition == null)
			return new TractionGroup(id, tractionGroupPrincipalEncoding(id), null);
		// so that the caching logic works correctly (e.g. for when an id is remapped), this always has to come from the definition
		return definition.getPrincipal();
	}


	public static final TractionGroup createInstance(LiveGroupDefinition definition)
	{
		// Unlike getInstance, this path requires a definition and fails with a
		// NullPointerException naming it.
		Objects.requireNonNull(definition, "LiveGroupDefinition");
		String id = definition.getId();
		return new TractionGroup(id, tractionGroupPrincipalEncoding(id), definition);
	}


	public static String tractionGroupPrincipalEncoding(String localId)
	{
		return ENCODING_PREFIX + localId;
	}


	public static final String tractionProjectGroupPrincipalEncoding(int projectId, String localId) 
	{
		return tractionGroupPrincipalEncoding(tractionProjectGroupLocalId(projectId, localId));
	}

	/**
	 * Project-scoped local ids join the project id and local id with a hyphen, e.g. project 12 and
	 * "editors" give "12-editors", which tractionProjectGroupPrincipalEncoding then prefixes.
	 */
	public static final String tractionProjectGroupLocalId(int projectId, String localId) 
	{
		return projectId + "-" + localId;
	}


	private final LiveGroupDefinition definition;	
	/**
	 * Null until the first preload or refresh; volatile so a stamp written by one thread is seen
	 * by readers of getLastRefreshed on others.
	 */
	private volatile Date lastRefreshed;
	
	private TractionGroup(String id, String encoding, LiveGroupDefinition definition)
	{
		// Uses the forwarding CURRENT type, so the owning principal type is resolved from the
		// current user directory on each use.
		super(TractionType.CURRENT, id, Principal_.StandardObjectTypeImpl.GROUP, encoding);
		this.definition = definition;
	}

	@Override
	public final boolean isValid()
	{
		if (definition == null)
			return false;
		return true;
	}

	@Override
	public final String getDefaultAccountName()
	{
		return null;
	}

	@Override
	public final String getName()
	{
		if (definition == null)
			return getUnknownNamePlaceholder();
		return definition.getName();
	}

	@Override
	public final String getLocalName()
	{
		if (definition == null)
			return getUnknownNamePlaceholder();
		return definition.getLocalName();
	}


	@Override
	public boolean contains(Principal p, Set<Object> skip)
	{
		// a group always contains itself
		if (getEncoding().equals(p.getEncoding()))
			return true;

		// The self-match above runs first, so even a group without a definition contains itself;
		// the skip set is passed through unchanged.
		if (definition == null)
			return false;

		if (definition.contains(p, skip))
			return true;

		return false;
	}

	@Override
	public final Set<Principal> getAvailableMembersInternal()
	{
		return getDirectMembers();
	}


	public final Set<Principal> getDirectMembers()
	{
		return getDirectMembersFromDefinition(null);
	}

	/**
	 * A null freshness, as passed by getDirectMembers, is forwarded to the definition as is.
	 */
	public final Set<Principal> getDirectMembersFromDefinition(Date requestedFreshness)
	{
		if (definition == null)
			return ImmutableSet.of();
		return definition.getMembers(requestedFreshness);
	}

	@Override
	public final boolean isVisible(Context context)
	{
		// Visible to server admins, to admins of the containing project, or to a user whose own
		// principal this group contains.
		if (!context.getSecurityManager().checkServerAdminQ() &&
			!context.getSecurityManager().checkAdminQ(getContainingProject()) &&
			!contains(context.getPersonal().getPrincipal(), null))
			return false;

		return true;
	}


	@Override
	public final boolean isVisibleMemberOf(Principal forPrincipal, Context context)
	{
		// visible to admins, or when the current user is a member of the given principal
		if (!context.getSecurityManager().checkServerAdminQ() &&
			!context.getSecurityManager().checkAdminQ(getContainingProject()) &&
			!forPrincipal.contains(context.getPersonal().getPrincipal(), null))
			return false;
		return true;
	}
	

	@Override
	public final Date getLastRefreshed()
	{
		// A group never preloaded or refreshed reports NEVER_REFRESHED rather than null.
		return ObjectUtils.getIfNull(lastRefreshed, NEVER_REFRESHED);
	}


	@Override
	public final Project getContainingProject()
	{
		if (definition == null)
			return null;

		return definition.getProject();
	}


	@Override
	protected final boolean hasBackingData()
	{
		return true;
	}


	@Override
	protected final void doPreload(PrincipalCacheFiller.Tracker tracker)
	{
		// The stamp is set before any member is visited, so it is already updated even if a
		// member's preload throws.
		lastRefreshed = new Date();

		for (Principal member : getDirectMembersFromDefinition(tracker.getRequestedFreshness()))
			member.preload(tracker);
	}


	@Override
	protected final void doRefresh(PrincipalCacheFiller.Tracker tracker)
	{
		lastRefreshed = new Date();

		for (Principal member : getDirectMembersFromDefinition(tracker.getRequestedFreshness()))
			member.refresh(tracker);
	}


	/**
	 * Adds the visible direct members of this group to the results and,
	 * for nested groups, their members recursively.
	 */
	@Override
	protected final void getMembersInternalImpl(Context context, Collection<? super Principal> results, boolean enforcePermissions)
	{
		for (Principal member : getDirectMembers()) {
			// members already collected are skipped, which also stops recursion through cyclic nesting
			if (!results.contains(member) && (!enforcePermissions || member.isVisible(context))) {
				results.add(member);
				// Only Principal_ members are expanded further; other members are added as leaves.
				if (member instanceof Principal_)
					((Principal_)member).getMembersInternal(context, results, enforcePermissions);
			}
		}
	}

}
