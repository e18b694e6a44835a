/*
 * Represents a named group of principals that belongs either to the journal as a whole or to one
 * project, and is persisted as a complex property holding its name, id and member encodings.
 * Members are kept as Principal objects and are converted to and from encoding strings when the
 * group is loaded, saved or refreshed. The id decides where the group lives: an id with a dash
 * carries a project id before the dash, and the static lookups use that prefix to choose between
 * the project's and the journal's groups property. The project and the group's Principal are
 * created lazily and cached. Equality and hashing use only the id, while ordering uses the
 * displayed name and then the id.
 */
package tsi.sdk.props;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionGroup;

public final class Group_ implements ComplexProperty, Comparable<Group_>, Cloneable {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String PRINCIPALS = "principals";

    /**
     * Raw stored name of the hidden group for invited users; getLocalName shows a localized label
     * in its place.
     */
    public static final String INVITED_GROUP_NAME = "__invited";

    private String id;
    private String name;

    // Falls back to a manual copy of id, name and members if cloning fails.
    public final Group_ copy() {
        try {
            final Group_ c = (Group_) clone();
            // clone() is shallow, so the copy gets its own member set; without this, member
            // updates on the copy would also change the original.
            c.members = new HashSet<Principal>(members);
            // The cached principal was built with the original group passed in, so the copy must
            // build its own on the next getPrincipal call.
            c.principal = null;
            return c;
        } catch (CloneNotSupportedException cnse) {
            // Passing no project means that a null, empty or "*" id would get a new journal-level
            // id; any other id is kept, and the project is later resolved from the id.
            final Group_ g = new Group_(id, name, null/*project*/);
            g.members = new HashSet<Principal>(members);
            return g;
        }
    }

    /**
     * Replaced rather than mutated by refreshPrincipals, updateMembers and setMemberPrincipals.
     */
    private HashSet<Principal> members = new HashSet<Principal>();

    private Principal principal = null;
    private Project_ project = null;

    public Group_(String id, String name, Project_ p) {
        this.id = getValidatedId(id, p);
        this.name = name;
    }

    /**
     * A null, empty or "*" id asks for a fresh id: it is project-scoped when a project is given
     * and clock-based otherwise. Any other id is kept exactly as passed.
     */
    private static final String getValidatedId(String id, Project_ p) {
        if (id == null || id.length() == 0 || id.equals("*"))
            if (p == null)
                id = getNewId();
            else
                id = getNewId(p.getId());
        return id;
    }

    /**
     * Shared by all groups and read or written only inside the synchronized getNewId.
     */
    private static long lastNewId = 0;

    /**
     * Example: two calls in the same millisecond, with the clock at 1000, return 1000 and then
     * 1001. Locking on the class keeps concurrent callers from reusing the same value.
     */
    private static final synchronized String getNewId() {
        // Ids come from the clock, but are bumped past the last one so groups made in the same millisecond differ.
        lastNewId = Math.max(System.currentTimeMillis(), lastNewId + 1);
        return String.valueOf(lastNewId);
    }

    private static final String getNewId(int projectId) {
        // Wraps a clock-based id with the project id through TractionGroup, so ids made this way
        // differ across calls even within one project.
        return TractionGroup.tractionProjectGroupLocalId(projectId, getNewId());
    }

    public static final Group_ create(String name, Project_ project) {
        return new Group_(null/*id*/, name, project);
    }

    /**
     * Bypasses the validating constructor and uses project id 0 to build the id; the new group has
     * no members and no cached project.
     */
    public static final Group_ createForNewJournalInitialProject(String initialProjectName) {
        final Group_ ret = new Group_();

        ret.name = initialProjectName;
        ret.id = getNewId(0);

        return ret;
    }

    public Group_() {
    }

    // Ids of project groups are prefixed with the project id and a dash.
    public static final Group_ get(final String id) {
        final GroupsProperty gp;

        final int dash = id.indexOf('-');
        if (dash != -1) {
            final Project_ p = Engine.atoms.getProjectFromId(id.substring(0, dash));
            gp = p.getProjectDataInterpreter().getGroupsProperty();
        } else {
            gp = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty();
        }
        // Returns null when the chosen groups property holds no group with this id.
        return gp.getGroup(id);
    }

    public final Project_ getProject() {
        // Resolved once from the id prefix and cached. An id without a dash maps to the invalid
        // project, which makes getName omit the project prefix.
        if (project == null) {
            final int dash = id.indexOf('-');
            if (dash != -1)
                project = Engine.atoms.getProjectFromId(id.substring(0, dash));
            else
            {
                project = Engine.atoms.getInvalidProject();
            }
        }
        return project;
    }

    public final Principal getPrincipal() {
        if (principal == null) {
            // Built once with the "traction" principal type and this group as its backing object,
            // then reused by toString and by the groups lookups.
            final PrincipalType tractionAuthPrincpalType = AuthProvider.getUserDirectory().getPrincipalType("traction");
            principal = new TractionGroup(tractionAuthPrincpalType, id, TractionGroup.tractionGroupPrincipalEncoding(id), this);
        }
        return principal;
    }

    // Prepends the project name when the group belongs to a valid project.
    public final String getName() {
        final Project_ p = getProject();
        // Example: a group "Design" in a valid project "Alpha" is shown as "[Alpha] Design", while
        // a journal-level group is shown by its local name alone.
        if (p != null && p.isValid())
            return "[" + p.getName() + "] " + this.getLocalName();
        return this.getLocalName();
    }

    public final String getRawName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    // Localizes the names of the default "Members" and "Invited" groups.
    //
    public final String getLocalName() {
        // Matches either the stored English "Members" or an already localized value, so both
        // stored forms show the same localized text.
        if ("Members".equals(name) || i18n.core("acladmin_migration_group_project_members").equals(name))
            return i18n.core("acladmin_migration_group_project_members");
        if (INVITED_GROUP_NAME.equals(name))
            return i18n.core("group_Invited");
        return name;
    }

    public final String getId() {
        return id;
    }

    /**
     * Checks direct members first, then asks each member group not yet seen whether it contains p.
     * The same collection is passed down so that nested searches share it, and a null collection
     * is replaced by a fresh set.
     */
    public final boolean contains(final Principal p, Collection<Object> loopPrevention) {
        if (members.contains(p))
            return true;

        if (loopPrevention == null)
            loopPrevention = new HashSet<Object>();

        // Recording this group's id first stops a cycle such as A containing B containing A from
        // recursing back into this group, because the check below tests member ids.
        loopPrevention.add(this.id);

        for (final Iterator<Principal> i = members.iterator(); i.hasNext();) {
            final Principal m = i.next();
            if (m.isGroup() && !loopPrevention.contains(m.getId())) {
                if (m.contains(p, loopPrevention))
                    return true;
                loopPrevention.add(m);
            }
        }
        return false;
    }

    /**
     * Adds each visible member not already collected, then lets that member add its own members.
     * Skipping principals already in members_ avoids walking shared subgroups twice. Every member
     * must be a Principal_, or the cast fails.
     */
    public final void getMembersRecurse(final Context context, final Collection<Principal> members_, final boolean onlyVisibleSubGroups) {
        for (final Iterator<Principal> iter = members.iterator(); iter.hasNext();) {
            final Principal_ p = (Principal_) iter.next();
            if (members_.contains(p) == false && p.isVisible(context)) {
                members_.add(p);
                p.getMembers_(context, members_, onlyVisibleSubGroups);
            }
        }
    }

    public final Principal[] getMembers() {
        return getMembers(true);
    }

    public final Principal[] getMembers(boolean sort) {
        // Returns a fresh array, so callers can sort or change it without touching the member set;
        // sorting uses the principals' natural order.
        Principal[] ret = members.toArray(new Principal[members.size()]);
        if (sort)
            Arrays.sort(ret);
        return ret;
    }

    /**
     * Round-trips the members through their encodings so that each one is rebuilt by
     * Principal_.create from its encoding.
     */
    public final void refreshPrincipals() {
        final ArrayList<String> encodings = new ArrayList<String>();
        principals2encodings(members, encodings);
        members = new HashSet<Principal>();
        encodings2principals(encodings, members);
    }

    public final void updateMembers(final Collection<String> encodings) {
        members = new HashSet<Principal>();
        encodings2principals(encodings, members);
    }

    public final void setMemberPrincipals(final Collection<Principal> principals) {
        members = new HashSet<Principal>(principals);
    }

    private final void encodings2principals(final Collection<String> encodings, final Collection<Principal> principals) {
        for (final Iterator<String> i = encodings.iterator(); i.hasNext();) {
            final String encoding = i.next();
            // Each principal is created with a null context.
            principals.add(Principal_.create(null, encoding));
        }
    }

    private final void principals2encodings(final Collection<Principal> principals, final Collection<String> encodings) {
        for (final Iterator<Principal> i = principals.iterator(); i.hasNext();) {
            final Principal memberPrincipal = i.next();
            encodings.add(memberPrincipal.getEncoding());
        }
    }

    @Override
    public final boolean loadInstance(final ReadOnlyPropStore store) {
        // Loaded members are added to the current set rather than replacing it. A false return
        // tells the caller that the name or id was missing.
        name = SimpleProperties.loadString(store, NAME, null);
        id = SimpleProperties.loadString(store, ID, null);

        final ArrayList<String> m = new ArrayList<String>();
        // The same 3 is passed to the list calls in saveInstance and in Data, so stored lists are
        // read back in the same way.
        SimpleProperties.loadList(store, PRINCIPALS, m, 3);
        encodings2principals(m, members);

        return name != null && id != null;
    }

    @Override
    public final void saveInstance(final ReadWritePropStore store) {
        SimpleProperties.saveString(store, NAME, name);
        SimpleProperties.saveString(store, ID, id);

        final ArrayList<String> m = new ArrayList<String>();
        principals2encodings(members, m);
        SimpleProperties.saveList(store, PRINCIPALS, m, 3);
    }

    @Override
    public final int compareTo(final Group_ other) {
        // CASE_INSENSITIVE_ORDER is *not* locale sensitive.
        //
        final int compareNames = String.CASE_INSENSITIVE_ORDER.compare(getName(), other.getName());
        // getName includes the project prefix, so groups sort by project first and then by name,
        // ignoring case. Names that differ only in case, such as "Team" and "team", fall back to
        // comparing ids.
        if (compareNames != 0)
            return compareNames;

        return String.CASE_INSENSITIVE_ORDER.compare(getId(), other.getId());
    }

    @Override
    public final boolean equals(final Object other) {
        // Only the id counts, so a copy with different members still equals the original; indexOf
        // in GroupsProperty.addToGroup depends on this.
        if (other instanceof Group_) {
            final Group_ otherGroup = (Group_) other;
            return this.getId().equals(otherGroup.getId());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.getId().hashCode();
    }

    @Override
    public final String toString() {
        // Creates the cached principal if it does not exist yet.
        return this.getPrincipal().toString();
    }

    /**
     * Holds the same stored fields with members as raw encoding strings and no Principal
     * conversion; its save passes an extra true flag to saveList.
     */
    public final static class Data implements ComplexProperty {

        public String name;
        public String id;
        public ArrayList<String> principals;

        @Override
        public boolean loadInstance(ReadOnlyPropStore store) {
            name = SimpleProperties.loadString(store, NAME, null);
            id = SimpleProperties.loadString(store, ID, null);
            principals = new ArrayList<String>();
            SimpleProperties.loadList(store, PRINCIPALS, principals, 3);
            return name != null && id != null;
        }

        @Override
        public void saveInstance(ReadWritePropStore store) {
            SimpleProperties.saveString(store, NAME, name);
            SimpleProperties.saveString(store, ID, id);
            SimpleProperties.saveList(store, PRINCIPALS, principals, 3, true);
        }
    }

    /**
     * @param groupID the id of the group
     * @return the Group object identified by groupID if found; else null
     */
    public static final Group_ findGroup(final String groupID) {
        final GroupsProperty groupsProp = findContainingGroupsProperty(groupID);
        if (groupsProp == null) {
            return null;
        }

        return groupsProp.getGroup(groupID);
    }

    /**
     * @param groupID the id of the group
     * @return the GroupsProperty that should contain that group
     */
    public static final GroupsProperty findContainingGroupsProperty(final String groupID) {
        if (groupID == null)
            return null;

        // With no dash the group is a journal group. Otherwise, for example, "12-x" parses the
        // prefix 12 and looks up project 12; a non-numeric prefix makes parseInt throw.
        final int separatorIndex = groupID.indexOf("-"); //$NON-NLS-1$

        if (separatorIndex == -1) {
            return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty();
        }

        final int groupProjID = Integer.parseInt(groupID.substring(0, separatorIndex));

        final Project_ groupProj = Engine.atoms.getProject((short) groupProjID);
        // An invalid or inactive project yields null, which findGroup passes on as "not found".
        if (groupProj.isValid() && groupProj.isActive()) {
            return groupProj.getProjectDataInterpreter().getGroupsProperty();
        }

        return null;
    }
}
