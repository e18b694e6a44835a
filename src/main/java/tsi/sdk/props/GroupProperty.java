/*
 * Represents a group as an id, a name and a set of member principal encodings, which can be loaded
 * from and saved to a property store. An id containing a dash is project-qualified: the text
 * before the dash names a project, and the group lives in that project's groups list. Without a
 * dash, the group belongs to the journal's groups list. Factories keep a given id unless it is
 * empty or "*", and otherwise make a millisecond-based id, qualified with the project when one is
 * given. Equality and hashing use only the id, while ordering uses the display name and then the
 * id.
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
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.TractionGroup;

/**
 * A Property value that represents a project or journal-wide Group. A group
 * represented by an instance of this class may not even have been "saved" yet
 * to a Journal. To resolve a GroupProperty to an actual Group object, callers
 * can simply call {@link #getPrincipal()}. {@link GroupsProperty} holds the
 * groups of a journal or project.
 *
 */
public final class GroupProperty implements ComplexProperty, Comparable<GroupProperty> {

    /**
     * Store keys read by loadInstance and written by saveInstance.
     */
    public final static String ID = "id";
    public final static String NAME = "name";
    public final static String PRINCIPALS = "principals";

    /**
     * Raw stored names of the special groups; getLocalName and getTextForLookupMatch show
     * localized text instead.
     */
    public final static String GROUP_NAME_INVITED = "__invited";
    public final static String GROUP_NAME_MEMBERS = "Members";

    public static final GroupProperty createInstance(final String id, final String name, final Project_ proj) {
        return new GroupProperty(getValidatedId(id, proj), name);
    }

    public static final GroupProperty createInstanceForName(final String name, final Project_ proj) {
        return createInstance(null, name, proj);
    }

    /**
     * The new id is qualified with project id 0 rather than with a real project.
     */
    public final static GroupProperty createInstanceForNewJournalInitialProject(final String name) {
        return new GroupProperty(getNewId(0), name);
    }

    public final static GroupProperty createInstanceForNewProjectAclsInvitedGroup() {
        return createInstanceForNewProjectAclsInvitedGroup(0);
    }

    /**
     * The id is built as "{n}", for example "{0}". getValidatedId keeps it unchanged because it is
     * neither empty nor "*".
     */
    public final static GroupProperty createInstanceForNewProjectAclsInvitedGroup(final int numericGroupid) {
        return createInstance("{" + numericGroupid + "}", GROUP_NAME_INVITED, null);
    }

    public final static GroupProperty createInstanceForInvitedGroup(final Project_ proj) {
        return createInstanceForName(GROUP_NAME_INVITED, proj);
    }

    public final static GroupProperty createInstanceForMembersGroup(final Project_ proj) {
        return createInstanceForName(GROUP_NAME_MEMBERS, proj);
    }

    /**
     * Returns null when the id is null, when its project is invalid or inactive, or when the
     * containing list has no such group.
     */
    public final static GroupProperty findGroup(final String groupId) {
        final GroupsProperty cont = findContainingGroupsProperty(groupId);
        if (cont == null) {
            return null;
        }
        return cont.getGroup(groupId);
    }

    public final static GroupsProperty findContainingGroupsProperty(final String groupId) {
        if (groupId == null) {
            return null;
        }
        // If groupId is qualified with a project Id, resolve that Id and get
        // the groups list from there:
        final int dash = groupId.indexOf("-");
        // Without a dash, the group is journal-wide and is looked up in the journal's own groups
        // list.
        if (dash == -1) {
            return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty();
        }
        // The text before the dash must parse as an int, or NumberFormatException is thrown. It is
        // then narrowed to a short, so "12-abc" resolves project 12.
        final int groupProjId = Integer.parseInt(groupId.substring(0, dash));
        final Project_ groupProj = Engine.atoms.getProject((short)groupProjId);
        if (!groupProj.isValid() || !groupProj.isActive()) {
            return null;
        }
        return groupProj.getProjectDataInterpreter().getGroupsProperty();
    }

    /**
     * Unlike findGroup, this needs a non-null id and resolves the project from its string id
     * without checking that the project is valid or active.
     */
    public final static GroupProperty load(final String id) {
        final int dash = id.indexOf('-');
        final GroupsProperty groups;
        if (dash != -1) {
            final Project_ p = Engine.atoms.getProjectFromId(id.substring(0, dash));
            groups = p.getProjectDataInterpreter().getGroupsProperty();
        } else {
            groups = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty();
        }
        return groups.getGroup(id);
    }

    /**
     * Keeps a given ID unless it is empty or "*"; otherwise a new ID is
     * generated, qualified with the project's ID if a project is given.
     */
    public final static String getValidatedId(final String id, final Project_ proj) {
        // Null, "" and "*" all lead to a newly generated id; any other value is kept as given.
        if (!StringUtils.isEmpty(id) && !id.equals("*")) {
            return id;
        }
        if (proj == null) {
            return getNewId();
        }
        return getNewId(proj.getId());
    }

    /**
     * Shared by all instances, holding the last generated id so ids stay strictly increasing
     * across threads.
     */
    private final static AtomicLong LAST_NEW_ID = new AtomicLong();

    /**
     * Millisecond time as the ID, moved past the last one given so that IDs made within the same
     * millisecond differ.
     */
    private final static String getNewId() {
        final long now = System.currentTimeMillis();
        // Takes the later of the current time and the last id plus one. With last 1000 and now
        // 1000, the id is 1001; a second call still at 1000 gives 1002; a call at 2000 gives 2000.
        return String.valueOf(LAST_NEW_ID.updateAndGet(last -> Math.max(now, last + 1)));
    }

    private final static String getNewId(final int projectId) {
        return TractionGroup.tractionProjectGroupLocalId(projectId, getNewId());
    }

    /**
     * Orders ids case-insensitively, with null ids before all others.
     */
    private final static Comparator<String> GROUP_IDS_ORDER = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

    public GroupProperty() {
    }

    private GroupProperty(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Two instances with the same id are equal even if their names or members differ, and two
     * instances with null ids are also equal.
     */
    public final boolean equals(final Object o) {
    	if (o instanceof GroupProperty) {
    		GroupProperty other = (GroupProperty) o;
	    	if (Objects.equals(this.getId(), other.getId())) {
	    		return true;
	    	}
            return false;
    	}
        return false;
    }

    /**
     * Hashes the id alone, matching equals.
     */
    public final int hashCode() {
        return Objects.hash(getId());
    }

    /**
     * Useful for debugging, logging.
     */
    public final String toString() {
        // The name is printed only when an id is present.
        String idStr;
        if (this.id == null) {
            idStr = "(no ID)";
        } else {
            idStr = this.name + " (" + this.id + ")";
        }
        return "GroupProperty: " + idStr;
    }

    /**
     * Compares full display names, including any "[project] " prefix, case-insensitively, and
     * breaks ties by id.
     */
    public final int compareTo(final GroupProperty o) {
        final int compareNames =
            String.CASE_INSENSITIVE_ORDER.compare(getName(), o.getName());
        if (compareNames != 0) {
            return compareNames;
        }
        return GROUP_IDS_ORDER.compare(getId(), o.getId());
    }

    /**
     * Replaces the id, name and members with what the store holds, and returns true only when both
     * id and name were found.
     */
    public final boolean loadInstance(final GetProperty store) {
        this.id = SimpleProperties.loadString(store, ID);
        this.name = SimpleProperties.loadString(store, NAME);
        final Set<String> newMembersEncodings = new LinkedHashSet<>();
        SimpleProperties.loadList(store, PRINCIPALS, newMembersEncodings, 3);
        // The LinkedHashSet keeps the stored order, and the immutable copy keeps that iteration
        // order.
        this.membersEncodings = ImmutableSet.copyOf(newMembersEncodings);
        if (isValid()) {
            return true;
        }
        return false;
    }

    public final void saveInstance(final GetPutProperty store) {
        // The id is required, but a null name is passed to the store as is.
        Objects.requireNonNull(this.id, this + " ID");
        SimpleProperties.saveString(store, ID, this.id);
        SimpleProperties.saveString(store, NAME, this.name);
        SimpleProperties.saveList(store, PRINCIPALS, this.membersEncodings, 3);
    }

    // INLINE GETTER / SETTER SECTION:

    public final String getPrincipalEncoding() {
        return TractionGroup.tractionGroupPrincipalEncoding(this.id);
    }

    public final synchronized TractionGroup getPrincipal() {
        return TractionGroup.getInstance(getId());
    }

    public final String getId() {
        return this.id;
    }

    /**
     * Full-display-name
     */
    public final String getName() {
        // Project groups are prefixed with the project name. For a project named "eng", the
        // members group shows as "[eng] " followed by the localized members name.
        final Project_ p = getProject();
        if (p == null) {
            return getLocalName();
        } else {
            return "[" + p.getName() + "] " + getLocalName();
        }
    }

    /**
     * Members are null until loaded or set, so an empty set is returned instead of null.
     */
    public final Set<String> getMemberEncodings() {
        ImmutableSet<String> currentMemberEncodings = this.membersEncodings;
        if (currentMemberEncodings == null) {
            return ImmutableSet.of();
        }
        return currentMemberEncodings;
    }

    public final String getRawName() {
        return this.name;
    }
    public final void setName(final String name) {
        this.name = name;
    }

    /**
     * Both the raw "Members" constant and an already localized members name map to the current
     * localized text, so either stored form displays the same.
     */
    public final String getLocalName() {
        final String rawName = getRawName();
        if (GROUP_NAME_MEMBERS.equals(rawName) || i18n.core("acladmin_migration_group_project_members").equals(rawName)) {
            return i18n.core("acladmin_migration_group_project_members");
        } else if (GROUP_NAME_INVITED.equals(rawName)) {
            return i18n.core("group_Invited");
        }
        return rawName;
    }

    /**
     * The copy shares the member set; that set is immutable and every setter replaces it, so later
     * changes to one copy do not show in the other.
     */
    public final GroupProperty copy() {
        final GroupProperty c = new GroupProperty(this.id, this.name);
        c.membersEncodings = this.membersEncodings;
        return c;
    }

    // The project this group belongs to, if the ID is project-qualified:
    public final Project_ getProject() {
        // Requires a non-null id. A project-qualified id whose project is invalid yields null,
        // just like a journal-wide group.
        final int dash = this.id.indexOf('-');
        if (dash != -1) {
            return HasBasicProperties.invalidToNull(Engine.atoms.getProjectFromId(this.id.substring(0, dash)));
        }
        return null;
    }

    /**
     * The special groups use their localized names before any project qualification is added.
     */
    public final String getTextForLookupMatch(final Project scopeProject) {

        String useName;
        final String rawName = getRawName();
        if (GROUP_NAME_MEMBERS.equals(rawName) || i18n.core("acladmin_migration_group_project_members").equals(rawName)) {
            useName = i18n.core("acladmin_migration_group_project_members");
            return getTextForLookupMatch(scopeProject, useName);
        }
        if (GROUP_NAME_INVITED.equals(rawName)) {
            useName = i18n.core("group_Invited");
            return getTextForLookupMatch(scopeProject, useName);
        }
        return getTextForLookupMatch(scopeProject, getRawName());
    }


    /**
     * @param newMembersEncodings The full new members' content. Note that the copy
     *      of the principal "encodings" are kept here.
     */
    public final void setMembers(final Set<String> newMembersEncodings) {
        this.membersEncodings = ImmutableSet.copyOf(newMembersEncodings);
    }

    /**
     * @param newMembers The full new members' content. Note that the principal
     *      "encodings" are kept here.
     */
    public final void setMemberPrincipals(final Collection<? extends Principal> newMembers) {
        this.membersEncodings = ImmutableSet.copyOf(PrincipalUtil.principals2encodings(newMembers));
    }

    private final String getTextForLookupMatch(final Project scopeProject, final String useName) {
        final Project_ proj = getProject();
        // Adds no project prefix when the group is journal-wide or belongs to the scope project.
        // Otherwise, with name "eng" and display name "Engineering", the result is "eng
        // Engineering" followed by the group name.
        if (proj == null || Objects.equals(scopeProject, proj)) {
            return useName;
        }
        final String projDisplayName = proj.getDisplayName();
        final String projName = proj.getName();
        if (Objects.equals(projName, projDisplayName)) {
            return StringUtil.join(Arrays.asList(projDisplayName, useName), ' ');
        } else {
            return StringUtil.join(Arrays.asList(projName, projDisplayName, useName), ' ');
        }
    }

    /**
     * Valid only once both id and name are set; members may still be absent.
     */
    public final boolean isValid() {
        return this.name != null && this.id != null;
    }

    public final LiveGroupDefinition toLiveGroup() {
        return LiveGroupDefinition.getInstance(this);
    }

    public final void addUsers(final Collection<? extends User> users) {
        // Invalid users are skipped, and the rest are cast to User_ to reach their principal.
        addMembers(users.stream().filter(User::isValid)
            .map(User_.class::cast).map(User_::getPrincipalImpl)
            .collect(Collectors.toSet()));
    }

    /**
     * Merges the current encodings with the new ones, keeping the existing order first; duplicates
     * collapse because the result is a set.
     */
    public final void addMembers(final Set<? extends Principal> newMembers) {
        final Set<String> newMembersEncodings;
        if (this.membersEncodings == null) {
            newMembersEncodings = ImmutableSet.copyOf(PrincipalUtil.principals2encodings(newMembers));
        } else {
            ImmutableSet.Builder<String> updated = ImmutableSet.builder();
            updated.addAll(this.membersEncodings);
            updated.addAll(PrincipalUtil.principals2encodings(newMembers));
            newMembersEncodings = updated.build();
        }
        setMembers(newMembersEncodings);
    }

    // Fields:
    private String id;
    private String name;
    private ImmutableSet<String> membersEncodings;
}
