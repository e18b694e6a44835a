/*
 * Models one user group as a stored complex property made of an id, a name and a set of principal
 * encodings. The static factories pick or validate ids, and the lookup methods read the text
 * before the first dash of an id as a project id. An id with no dash is served by the journal-wide
 * GroupsProperty, and an id with a dash by that project's GroupsProperty. The member set is
 * immutable and is replaced whole on every change, so readers always see a complete snapshot.
 * loadInstance and saveInstance move the three fields to and from a store; equality uses the id
 * only, while ordering uses the display name and then the id.
 */
package tsi.sdk.props;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.admin.LiveGroupDefinition;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.TractionGroup;

public final class GroupProperty implements ComplexProperty, Comparable<GroupProperty> {

	public final static String					ID									= "id";
	public final static String					NAME								= "name";
	public final static String					PRINCIPALS							= "principals";

	/**
	 * Stored as the raw name; getLocalName and getTextForLookupMatch swap it for localized text
	 * before showing it.
	 */
	public final static String					GROUP_NAME_INVITED					= "__invited";
	public final static String					GROUP_NAME_MEMBERS					= "Members";

	private String								id;
	private String								name;
	/**
	 * Null until loadInstance or a setter runs, and getMemberEncodings reports an empty set in
	 * that case; the field is only ever replaced, never changed in place.
	 */
	private ImmutableSet<String>						membersEncodings;

	/**
	 * A null, empty or "*" id is swapped for a freshly generated one, scoped to the project when
	 * one is given.
	 */
	public static final GroupProperty createInstance(String id, String localName, Project_ project) {
		return new GroupProperty(getValidatedId(id, project), localName);
	}

	public static final GroupProperty createInstanceForName(String localName, Project_ project) {
		return createInstance(null, localName, project);
	}

	/**
	 * Generates the id with project id 0 rather than the journal-level form used when no project
	 * is passed.
	 */
	public static final GroupProperty createInstanceForNewJournalInitialProject(String localName) {
		return new GroupProperty(getNewId(0), localName);
	}

	public final static GroupProperty createInstanceForNewProjectAclsInvitedGroup() {
		return createInstanceForNewProjectAclsInvitedGroup(0);
	}

	/**
	 * Builds an id such as "{0}", which has no dash, so getProject returns null and
	 * findContainingGroupsProperty routes it to the journal groups.
	 */
	public final static GroupProperty createInstanceForNewProjectAclsInvitedGroup(int numericGroupid) {
		return createInstance("{" + numericGroupid + "}", GroupProperty.GROUP_NAME_INVITED, null);
	}

	public final static GroupProperty createInstanceForInvitedGroup(Project_ project) {
		return createInstanceForName(GroupProperty.GROUP_NAME_INVITED, project);
	}

	public final static GroupProperty createInstanceForMembersGroup(Project_ project) {
		return createInstanceForName(GroupProperty.GROUP_NAME_MEMBERS, project);
	}

	public final static GroupProperty findGroup(String groupId) {
		GroupsProperty property = findContainingGroupsProperty(groupId);
		if (property == null)
			return null;
		return property.getGroup(groupId);
	}

	/**
	 * Example: "12-x" is parsed to project 12 and searched there, "x" goes to the journal groups,
	 * and an invalid or inactive project gives null; a non-numeric prefix makes parseInt throw
	 * NumberFormatException.
	 */
	public final static GroupsProperty findContainingGroupsProperty(String groupId) {
		if (groupId == null)
			return null;
		int dash = groupId.indexOf("-");
		if (dash == -1) {
			return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty();
		}
		int groupProjId = Integer.parseInt(groupId.substring(0, dash));
		Project_ groupProj = Engine.atoms.getProject((short) groupProjId);
		if (groupProj.isValid() && groupProj.isActive()) {
			return groupProj.getProjectDataInterpreter().getGroupsProperty();
		}
		return null;
	}

	/**
	 * Unlike findContainingGroupsProperty, this passes the prefix text to getProjectFromId and
	 * makes no validity or active check before reading that project's groups.
	 */
	public final static GroupProperty load(String id) {
		int dash = id.indexOf('-');
		GroupsProperty groups;
		if (dash != -1) {
			Project_ p = Engine.atoms.getProjectFromId(id.substring(0, dash));
			groups = p.getProjectDataInterpreter().getGroupsProperty();
		} else {
			groups = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty();
		}
		return groups.getGroup(id);
	}

	/**
	 * The else pairs with the outer if, so any id other than null, empty or "*" is returned
	 * unchanged.
	 */
	public static final String getValidatedId(String id, Project_ project) {
		if (StringUtils.isEmpty(id) || id.equals("*"))
			if (project == null) {
				return getNewId();
			} else {
				return getNewId(project.getId());
			}
		else {
			return id;
		}
	}

	/**
	 * Shared by every thread that creates groups, which keeps generated ids strictly increasing
	 * within this process.
	 */
	private static final AtomicLong LAST_NEW_ID = new AtomicLong();

	private static final String getNewId() {
		// The new id is the current time in milliseconds, moved past the last one given so that
		// two groups created in the same millisecond get different ids.
		final long now = System.currentTimeMillis();
		// Example: if the last id was 5000 and the clock reads 5000, the result is 5001; if the
		// clock reads 6000, it is 6000. updateAndGet retries on contention, so concurrent callers
		// never get the same value.
		return String.valueOf(LAST_NEW_ID.updateAndGet(last -> Math.max(now, last + 1)));
	}

	/**
	 * Combines the project id with a time-based id through TractionGroup, producing an id that the
	 * dash-based lookups here associate with that project.
	 */
	private static final String getNewId(int projectId) {
		return TractionGroup.tractionProjectGroupLocalId(projectId, getNewId());
	}

	/**
	 * Used before loadInstance fills the fields; until then id and name are null and isValid is
	 * false.
	 */
	public GroupProperty() {

	}

	private GroupProperty(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public final boolean equals(Object other) {
		// Only the id is compared, so two groups with the same id but different names or members
		// are equal, and two groups with null ids are equal too.
		if (other instanceof GroupProperty) {
			GroupProperty otherGroup = (GroupProperty) other;
			if (Objects.equals(this.getId(), otherGroup.getId()))
				return true;
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(getId());
	}

	@Override
	public final String toString() {
		String idStr;
		// Shows "(no ID)" whenever the id is null, even when a name is set.
		if (this.id == null) {
			idStr = "(no ID)";
		} else {
			idStr = name + " (" + id + ")";
		}
		return "GroupProperty: " + idStr;
	}

	@Override
	public final int compareTo(GroupProperty other) {
		// getName includes the bracketed project name, so groups sort by project first. For
		// example, "[Alpha] Dev" comes before "[Beta] Admins", and journal-level names without
		// brackets are compared as plain text.
		int compareNames = String.CASE_INSENSITIVE_ORDER.compare(getName(), other.getName());
		if (compareNames != 0)
			return compareNames;
		return String.CASE_INSENSITIVE_ORDER.compare(getId(), other.getId());
	}

	/** {@inheritDoc} */
	@Override
	public final boolean loadInstance(GetProperty store) {
		id = SimpleProperties.loadString(store, ID);
		name = SimpleProperties.loadString(store, NAME);
		// A LinkedHashSet drops duplicate encodings from the store while keeping their stored
		// order.
		Set<String> newMembersEncodings = new LinkedHashSet<>();
		SimpleProperties.loadList(store, PRINCIPALS, newMembersEncodings, 3);
		membersEncodings = ImmutableSet.copyOf(newMembersEncodings);
		// Returns false when the stored entry lacks an id or a name.
		return this.isValid();
	}

	/** {@inheritDoc} */
	@Override
	public final void saveInstance(GetPutProperty store) {
		// Fails with a NullPointerException whose message includes toString when the id is
		// missing; a null name is still written.
		Objects.requireNonNull(id, this + " ID");
		SimpleProperties.saveString(store, ID, id);
		SimpleProperties.saveString(store, NAME, name);
		SimpleProperties.saveList(store, PRINCIPALS, membersEncodings, 3);
	}

	public final String getPrincipalEncoding() {
		return TractionGroup.tractionGroupPrincipalEncoding(id);
	}

	/**
	 * getPrincipal()
	 *
	 * @return the SDK/String-indexed Principal for this Group
	 */
	public final synchronized TractionGroup getPrincipal() {
		return TractionGroup.getInstance(getId());
	}

	public final String getId() {
		return id == null ? null : id;
	}

	public final String getName() {
		// Example: local name "Dev" in project "Alpha" gives "[Alpha] Dev"; special groups show
		// their localized local name.
		Project_ p = getProject();
		if (p == null) {
			return getLocalName();
		} else {
			return "[" + p.getName() + "] " + getLocalName();
		}
	}

	public final Set<String> getMemberEncodings() {
		// The field is read once into a local, so the null check and the return see the same value
		// even if another thread replaces the set in between.
		ImmutableSet<String> currentMemberEncodings = membersEncodings;
		return currentMemberEncodings == null ? ImmutableSet.of() :  currentMemberEncodings;
	}

	public final String getRawName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getLocalName() {
		String rawName = getRawName();
		// Both the stored constant and the already-localized members text map to the same
		// localized name, so groups saved with either form display identically.
		if (GROUP_NAME_MEMBERS.equals(rawName) || i18n.core("acladmin_migration_group_project_members").equals(rawName)) {
			return i18n.core("acladmin_migration_group_project_members");
		} else if (GROUP_NAME_INVITED.equals(rawName)) {
			return i18n.core("group_Invited");
		}
		return rawName;
	}

	public final GroupProperty copy() {
		GroupProperty copy = new GroupProperty();
		copy.id = id;
		copy.name = name;
		// The member set is shared rather than duplicated; it is immutable, and the setters
		// replace the field instead of changing it.
		copy.membersEncodings = membersEncodings;
		return copy;
	}

	public final Project_ getProject() {
		// The text before the first dash is looked up as a project; an invalid project becomes
		// null through invalidToNull, and an id with no dash has no project.
		int dash = id.indexOf('-');
		if (dash != -1) {
			return HasBasicProperties.invalidToNull(Engine.atoms.getProjectFromId(id.substring(0, dash)));
		} else {
			return null;
		}
	}

	public final String getTextForLookupMatch(Project scopeProject) {
		String rawName = getRawName();
		// Special groups are matched by their localized names, so lookups find what users actually
		// see.
		if (GROUP_NAME_MEMBERS.equals(rawName) || i18n.core("acladmin_migration_group_project_members").equals(rawName)) {
			return getTextForLookupMatch(scopeProject, i18n.core("acladmin_migration_group_project_members"));
		} else if (GROUP_NAME_INVITED.equals(rawName)) {
			return getTextForLookupMatch(scopeProject, i18n.core("group_Invited"));
		}
		return getTextForLookupMatch(scopeProject, getRawName());
	}

	private final String getTextForLookupMatch(Project scopeProject, String useName) {
		Project_ proj = getProject();

		// No project prefix is added when the group has no project or already belongs to the scope
		// project.
		if (proj == null || Objects.equals(scopeProject, proj))
			return useName;
		String projDisplayName = proj.getDisplayName();
		String projName = proj.getName();
		// Example: project name "alp" with display name "Alpha" and group "Dev" gives "alp Alpha
		// Dev"; when both project names are equal, the name appears once, as "Alpha Dev".
		if (Objects.equals(projName, projDisplayName))
			return StringUtil.join(Arrays.asList(projDisplayName, useName), ' ');
		else
			return StringUtil.join(Arrays.asList(projName, projDisplayName, useName), ' ');
	}

	public final void setMembers(Set<String> newMembersEncodings) {
		// Copies into a new immutable set, so later changes to the caller's set do not affect this
		// group; ImmutableSet.copyOf rejects null elements.
		membersEncodings = ImmutableSet.copyOf(newMembersEncodings);
	}

	public final void setMemberPrincipals(Collection<? extends Principal> newMembers) {
		membersEncodings = ImmutableSet.copyOf(PrincipalUtil.principals2encodings(newMembers));
	}

	public final boolean isValid() {
		return name != null && id != null;
	}

	public final LiveGroupDefinition toLiveGroup() {
		return LiveGroupDefinition.getInstance(this);
	}

	public final void addUsers(Collection<? extends User> users) {

		// Invalid users are skipped; each remaining user is cast to User_, so a different User
		// implementation throws ClassCastException.
		addMembers(users.stream().filter(User::isValid).map(User_.class::cast).map(User_::getPrincipalImpl).collect(Collectors.toSet()));
	}

	public final void addMembers(Set<? extends Principal> newMembers) {
		Set<String> newMembersEncodings;

		// With no members yet, the new encodings become the whole set.
		if (membersEncodings == null)
			newMembersEncodings = ImmutableSet.copyOf(PrincipalUtil.principals2encodings(newMembers));
		else {
			// The builder keeps the existing members first, appends new ones in iteration order
			// and drops any duplicates.
			ImmutableSet.Builder<String> updated = ImmutableSet.builder();
			updated.addAll(membersEncodings);
			updated.addAll(PrincipalUtil.principals2encodings(newMembers));
			newMembersEncodings = updated.build();
		}

		setMembers(newMembersEncodings);
	}
}
