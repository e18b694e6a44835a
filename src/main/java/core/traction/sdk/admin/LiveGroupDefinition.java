/*
 * Represents a group principal by its ID, name and member encodings, and keeps one shared instance
 * per group ID in a concurrent cache. Lookups by ID cache a placeholder for IDs that load no
 * group, so repeated misses return null without reloading. Lookups by group property load past
 * that placeholder and replace it. Each instance holds a fixed identity and a membership holder
 * that turns encodings into principals lazily, converting again only when a caller asks for
 * fresher data.
 */
package core.traction.sdk.admin;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.i18n;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.sdk.props.GroupProperty;

/**
Object that can represent one of the user-managed principals in
the application.
*/
public final class LiveGroupDefinition implements
	Comparable<LiveGroupDefinition>
{
	
	/* instance cache */
	public static final LiveGroupDefinition NULL_PLACEHOLDER = new LiveGroupDefinition(Id.NULL_INSTANCE);
	/**
	 * Keyed by the group ID string; values are either real groups or NULL_PLACEHOLDER for IDs
	 * known to have no group definition.
	 */
	private static final ConcurrentMap<String,LiveGroupDefinition> CACHE = new ConcurrentHashMap<>();
	
	/* group identity: ID and name. */
	private static final class Id
	{
		/* NULL INSTANCE (can appear in cache) */
		private static final Id NULL_INSTANCE = new Id("", "");
		
		/* fields */
		private final String id, name;
		
		/* init */
		private Id(String id, String name)
			{ this.id = id; this.name = name; }
		
		/* toString */
		@Override public final String toString()
			{ return name + " (" + id + ")"; }
		
		/* equals and hashcode */
		@Override public final boolean equals(Object other)
		{
			if (!(other instanceof Id)) { return false; }
			Id otherId = (Id) other;
			
			if (Objects.equals(name, otherId.name)
				&& Objects.equals(id, otherId.id))
			{
				// compare all fields (no shortcuts)
				// because each one should matter.
				return true;
			}
			else { return false; }
		}
		@Override public final int hashCode()
			{ return Objects.hash(name, id); }
		
		/* accessors */
		public final String getName() { return name; }
		public final String getId() { return id; }
		public final Project_ getProject()
		{
			// The project ID is the part before the first dash, so "p1-g7" gives "p1"; an ID with
			// no dash yields null, as does a project lookup that comes back invalid.
			int split = id.indexOf('-');
			if (split != -1)
			{
				String projectId = id.substring(0, split);
				return HasBasicProperties.invalidToNull(Engine.atoms.getProjectFromId(projectId));
			}
			else { return null; }
		}
	}
	
	/* members encapsulation with lazy loading */
	private static final class Members
	{
		public static final Members createEmptyInstance()
			{ return createInstanceWithEncodings(ImmutableSet.of()); }
		
		public static final Members createInstanceWithEncodings(Set<String> encodings)
		{ return new Members(ImmutableSet.copyOf(encodings)); }
		
		/* member */
		private final ImmutableSet<String> encodings;
		private volatile ImmutableSet<Principal> members;
		private volatile Date lastRefreshed;
		
		/* constructor */
		private Members(ImmutableSet<String> encodings)
			{ this.encodings = encodings; }
		
		/* immutable accessor of full set */
		public final ImmutableSet<Principal> getPrincipals() { return getPrincipals(null); }
		public final ImmutableSet<Principal> getPrincipals(Date requestedFreshness)
		{
			// Converts on first use, and again only when a freshness date is given and the last
			// conversion is older than it requires; the no-argument form never converts again once
			// loaded.
			if ((members == null) || (needsRefresh(requestedFreshness)))
			{
				// convert to set of principals.
				if (encodings == null) { throw new IllegalStateException("No encodings to convert to principals."); }
				else
				{
					// Both fields are volatile, so a conversion done on one thread is visible to
					// others; concurrent first calls may each convert, and the last write stands.
					members = ImmutableSet.copyOf(PrincipalUtil.encodings2principals(encodings));
					lastRefreshed = new Date();
				}
			}
			return members;
		}
		private final boolean needsRefresh(Date requestedFreshness)
		{
			if (requestedFreshness == null) { return false; }
			else { return Principal_.needsRefresh(lastRefreshed, requestedFreshness); }
		}
	}
	
	/* stable accessor */
	public static final LiveGroupDefinition getInstance(GroupProperty property)
	{
		String key = property.getId();
		LiveGroupDefinition cached = (key == null) ? null : CACHE.get(key);
		// A placeholder is ignored here because the property itself holds enough to build the
		// group, and loading replaces it.
		if ((cached != null)
			&& (cached != NULL_PLACEHOLDER))
			{ return cached; }
		else
		{
			return load(property);
		}
	}
	public static final LiveGroupDefinition getInstance(String id)
	{
		LiveGroupDefinition cached = CACHE.get(id);
		// Unlike the property form, a placeholder means this ID already failed to load, so null is
		// returned without another lookup.
		if (cached == null) { return load(id); }
		else if (cached == NULL_PLACEHOLDER) { return null; }
		else { return cached; }
	}
	
	public static final void clearCache() { CACHE.clear(); }
	
	/* lazy loading */
	private static final LiveGroupDefinition load(GroupProperty property)
	{
		String id = property.getId();
		if (id == null) { return null; }
		
		LiveGroupDefinition group = createInstance(property);
		// putIfAbsent keeps the instance another thread may have cached in the meantime, and that
		// one is returned so all callers share it.
		LiveGroupDefinition cached = CACHE.putIfAbsent(id, group);
		if (cached == NULL_PLACEHOLDER)
		{
			// Left in place, the placeholder would keep blocking the new group, so it is
			// overwritten unconditionally.
			CACHE.put(id, group);
			return group;
		}
		else if (cached == null) { return group; }
		else { return cached; }
	}
	private static final LiveGroupDefinition load(String id)
	{
		LiveGroupDefinition group = createInstance(id);
		// Caching the placeholder makes later getInstance(String) calls for this ID return null
		// without reloading until clearCache runs.
		if (group == null) { CACHE.put(id, NULL_PLACEHOLDER); return null; }
		else
		{
			LiveGroupDefinition cached = CACHE.putIfAbsent(id, group);
			if (cached == null) { return group; }
			else { return cached; }
		}
	}
	
	/* construction */
	private static final LiveGroupDefinition createInstance(String id)
	{
		GroupProperty forId = GroupProperty.load(id);
		if (forId == null) { return null; }
		else { return createInstance(forId); }
	}
	private static final LiveGroupDefinition createInstance(GroupProperty property)
	{
		// The identity takes its ID from GroupProperty.getValidatedId with the property's project
		// and its name from the local name; the member encodings are copied into an immutable set.
		return new LiveGroupDefinition(new Id(
			GroupProperty.getValidatedId(property.getId(), property.getProject()),
			property.getLocalName()),
			Members.createInstanceWithEncodings(property.getMemberEncodings()));
	}
	
	/* members */
	private final Id id;
	private final Members members;
	/**
	 * Created on the first getPrincipal call and guarded by this object's lock.
	 */
	private TractionGroup principal;
	
	/* init */
	private LiveGroupDefinition(Id id)
		{ this(id, Members.createEmptyInstance()); }
	private LiveGroupDefinition(Id id, Members members)
		{ this.id = id; this.members = members; }
	
	/* template necessities */
	@Override public final boolean equals(Object other)
	{
		// equality and hash depend only on the group ID;
		// the cached membership has no effect on them.
		if (!(other instanceof LiveGroupDefinition)) { return false; }
		LiveGroupDefinition otherGroup = (LiveGroupDefinition) other;
		
		if (Objects.equals(getId(), otherGroup.getId()))
			{ return true; }
		else { return false; }
	}
	@Override public final int hashCode()
		{ return Objects.hash(getId()); }
	
	@Override public final String toString()
	{
		Id currentId = id;
		String idStr;
		if (currentId == null) { idStr = "(no ID)"; }
		else { idStr = currentId.toString(); }
		return "LiveGroupDefinition: " + idStr;
	}
	
	/* list sorting */
	@Override
	public final int compareTo(LiveGroupDefinition other)
	{
		// Sorts case-insensitively by display name, which includes any project prefix, then by ID,
		// so distinct groups with the same name still have a consistent order.
		int compareNames = String.CASE_INSENSITIVE_ORDER.compare(getName(), other.getName());
		if (compareNames != 0) { return compareNames; }
		else
		{
			return String.CASE_INSENSITIVE_ORDER.compare(getId(), other.getId());
		}
	}
	
	/* ID */
	public final String getId() { return (id == null ? null : id.getId()); }
	
	/* names */
	public final String getName()
	{
		Project_ p = getProject();
		// A group in a project shows as "[" + project name + "] " + local name; otherwise the
		// local name is shown alone.
		if (p == null) { return getLocalName(); }
		else { return "["+p.getName()+"] " + getLocalName(); }
	}
	public final String getRawName() { return id.getName(); }
	public final String getLocalName()
	{
		// group name.
		String rawName = getRawName();
		// Both the literal "Members" and the already-localized label map to the localized members
		// label, and "__invited" maps to the invited label; other names pass through unchanged.
		if (("Members".equals(rawName))
			|| (i18n.core("acladmin_migration_group_project_members").equals(rawName)))
			{ return i18n.core("acladmin_migration_group_project_members"); }
		else if ("__invited".equals(rawName))
			{ return i18n.core("group_Invited"); }
		else { return rawName; }
	}
	
	/* project */
	public final Project_ getProject() { return id.getProject(); }
	
	/* principal */
	public final synchronized TractionGroup getPrincipal()
	{
		if (principal == null)
			{ principal = TractionGroup.createInstance(this); }
		return principal;
	}
	
	/* membership */
	public final boolean contains(Principal p, Set<Object> skip)
	{
		Set<Principal> useMembers = members.getPrincipals();
		
		if (useMembers.contains(p))
		{ return true; }
		
		// A set supplied by the caller is filled in place, so its contents remain after the call
		// returns.
		if (skip == null)
			{ skip = new HashSet<Object>(); }
		// Recording this group's ID before descending lets nested calls that receive the same set
		// skip it, which stops a loop such as A containing B containing A.
		skip.add(this.getId());
		for (Principal m : useMembers)
		{
			if (m.isGroup())
			{
				// Only members that are groups are searched, and any whose ID is already in the
				// skip set are passed over.
				if (skip.contains(m.getId()))
					continue;
				if (m.contains(p,skip))
					return true;
				else
					skip.add(m);
			}
		}
		return false;
	}
	
	/* get members */
	public final Set<Principal> getMembers() { return getMembers(null); }
	public final Set<Principal> getMembers(Date requestedFreshness)
	{
		// Passing null returns the stored set without converting again once it has been loaded.
		return members.getPrincipals(requestedFreshness);
	}
	
}
