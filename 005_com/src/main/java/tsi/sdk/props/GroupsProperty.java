package tsi.sdk.props;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropEditingInterface;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.ProjectDataInterpreter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.AdminRecord_;

/**
 * The container for the groups info of a journal or a project.
 * 
 * An instance of this class can be assigned the project it belongs to.
 * 
 * Facilitates lookups of a group by name or id.
 */
public final class GroupsProperty  {
   
    public static final String PROP_DATA = "data"; //$NON-NLS-1$

    /**
     * Populates the supplied collection with all of the user-defined groups found within the server.
     */
    public static final void getEveryTractionGroup(final Collection<Principal> groups) {
        final JournalDataInterpreter journalData = ServerAdmin.getJournalInfo().getJournalDataInterpreter();

        add(journalData.getGroupsProperty().getGroups(), groups);
        for (final Project_ p : Engine.atoms.getProjects()) {
            add(p.getProjectDataInterpreter().getGroupsProperty().getGroups(), groups);
        }
    }

    private static final void add(final Group_[] groups, final Collection<Principal> into) {
        for (int i = 0; i < groups.length; i++) {
            into.add(groups[i].getPrincipal());
        }
    }

    /**
     * Nothing is added when journal data is missing, so project groups are skipped too.
     */
    public static final void getTractionGroupsMemberOf(final Context context, final Principal p, final Collection<Principal> groups) {
        final JournalDataInterpreter journalData = ServerAdmin.getJournalInfo().getJournalDataInterpreter();

        // journal level groups, then project level groups.
        if (journalData != null) {
            addTractionGroupsMemberOf(context, p, journalData.getGroupsProperty().getGroups(), groups);
            for (final Project_ proj : Engine.atoms.getProjects()) {
                addTractionGroupsMemberOf(context, p, proj.getProjectDataInterpreter().getGroupsProperty().getGroups(), groups);
            }
        }
    }

    private static final void addTractionGroupsMemberOf(final Context context, final Principal p, final Group_[] groups, final Collection<Principal> into) {
        for (int i = 0; i < groups.length; i++) {
            // A null guard lets contains start a fresh visited set for each group.
            if (groups[i].contains(p, null)) {
                final Principal groupPrincipal = groups[i].getPrincipal();
                if (groupPrincipal.isVisibleMemberOf(p, context)) {
                    into.add(groupPrincipal);
                }
            }
        }
    }

    /** Indicates if this give groups property should include the project selector when used within project settings */
    private volatile boolean showProjectSelector = false;

    /** the group objects backing this instance */
    private volatile Group_[] groups;

    /** the project to which this groups property corresponds (non-null for project settings) */
    private volatile Project_ project = null;

    /**
     * Indicates whether this group property should include the project selector when used within project settings
     * @param showProjectSelector true if selectors should be included
     * @return this object to support call chaining
     */
    public GroupsProperty setShowProjectSelector(final boolean showProjectSelector) {
        this.showProjectSelector = showProjectSelector;
        return this;
    }

    /**
     * @return true if this group property's editing interface should include a project-selector when used within project settings
     */
    public boolean getShowProjectSelector() {
        return showProjectSelector;
    }

    /**
     * Sets the project to which this groups property corresponds
     * @param project the project to set
     * @return this instance to support call chaining
     */
    public GroupsProperty setProject(final Project_ project) {
        this.project = project;
        return this;
    }

    /**
     * @return the project to which this groups property corresponds
     */
    public Project_ getProject() {
        return this.project;
    }

    /**
     * @return the array of groups stored within this container.
     */
    public synchronized Group_[] getGroups() {
        // Returns the internal array itself; callers must not modify it, and it is null until a
        // load.
        return groups;
    }

    /**
     * Returns the group with the corresponding name or null
     * if no such group is present in this container.
     */
    public synchronized Group_ getGroupByName(final String name_) {
        if (name_ == null)
            return null;

        int sz = groups != null ? groups.length : 0;

        for (int i = 0; i < sz; i++) {
            // Matches the localized name, so the default groups are found by their displayed text,
            // not their raw name.
            if (name_.equals(groups[i].getLocalName())) {
                return groups[i];
            }
        }

        return null;
    }

    /**
     * Returns the group with the corresponding id or null
     * if no such group is present in this container.  The id
     * can be either the short form or the full form.
     */
    public synchronized Group_ getGroup(String id_) {
        if (id_ == null)
            return null;

        // "traction:g:" is 11 characters, so a full principal encoding is cut to the short id.
        if (id_.startsWith("traction:g:")) {
            id_ = id_.substring(11);
        }

        // linear search.
        //
        int sz = groups != null ? groups.length : 0;

        for (int i = 0; i < sz; i++) {
            if (id_.equals(groups[i].getId())) {
                return groups[i];
            }
        }

        return null;
    }

    /**
     * In all groups replace the specified 'original' Principal
     * with the specified 'updated' Principal.
     */
    public synchronized void updatePrincipal(final Principal original_, final Principal updated_) {
        final HashMap<Principal, Principal> original2updated = new HashMap<Principal, Principal>();
        original2updated.put(original_, updated_);

        updatePrincipals(original2updated);
    }

    /**
     * In all groups replace each 'original' Principal found in the map
     * with its 'updated' Principal.
     */
    public synchronized void updatePrincipals(final HashMap<Principal, Principal> original2updated) {
        // Assumes groups were loaded; a null array throws here.
        for (int i = 0; i < groups.length; i++) {
            final Group_ cur = groups[i];
            final Principal[] originalMembers = cur.getMembers();

            final ArrayList<Principal> updateMembers = new ArrayList<Principal>();
            for (int j = 0; j < originalMembers.length; j++) {
                final Principal op = originalMembers[j];
                final Principal np = original2updated.get(op);

                if (np != null) {
                    updateMembers.add(np);
                } else {
                    updateMembers.add(op);
                }
            }

            // Rebuilding through setMemberPrincipals collapses duplicates when two originals map
            // to the same updated principal.
            cur.setMemberPrincipals(updateMembers);
        }
    }

    /**
     * Loads this class with group info from the specified property 
     * store.
     * 
     * @return true on successful load
     */
    public synchronized boolean loadInstance(ReadOnlyPropStore store_) {
        HashMap<String, String> map = new HashMap<String, String>();

        SimpleProperties.loadMap(store_, PROP_DATA, map);

        return loadInstance(map);
    }

    /**
     * Loads this class with group info from the specified textual data value.
     * 
     * @return true on successful load
     */
    public synchronized boolean loadInstance(String rawDataValue_) {
        final HashMap<String, String> map = new HashMap<String, String>();

        NativeTypeConversion.string2map(rawDataValue_, map);

        return loadInstance(map);
    }

    public synchronized boolean loadInstance(Map<String, String> map) {
        final ArrayList<Group_> grouplist = map2groups(map);

        // Groups are kept sorted by display name, then id.
        Collections.sort(grouplist);
        this.groups = grouplist.toArray(new Group_[grouplist.size()]);

        return true;
    }

    /**
     * Persists the group data to the supplied naive store
     */
    public synchronized void saveInstance(final ReadWritePropStore store_) {
        // we have to save all groups
        final List<Group_> grouplist = this.groups != null ? Arrays.asList(this.groups) : new ArrayList<Group_>();
        saveGroups(store_, grouplist);
    }

    public synchronized void saveGroups(final ReadWritePropStore store_, final List<Group_> groups_) {
        // we have to save all groups        
        SimpleProperties.saveMap(store_, PROP_DATA, groups2map(groups_));
    }

    public PropEditingInterface getEditingInterface() {
        return new GroupsPropertyInterface(this);
    }

    protected static final ArrayList<Group_> map2groups(final Map<String, String> map) {
        final ArrayList<Group_> groups = new ArrayList<Group_>();
        final ComplexPropertyList<Group_> list = new ComplexPropertyList<Group_>(null, groups, Group_.class);
        list.loadInstance(new ReadOnlyPropStore(new MapPropertyStore("Groups", map)));
        return groups;
    }

    public static final HashMap<String, String> groups2map(final List<Group_> groups) {
        final HashMap<String, String> map = new HashMap<String, String>();
        final ComplexPropertyList<Group_> list = new ComplexPropertyList<Group_>(null, groups, Group_.class);
        list.saveInstance(new ReadWritePropStore(new MapPropertyStore("Groups", map)));
        return map;
    }

    /**
     * Saves a changed copy of the group so the in-memory group is only replaced when the store
     * reloads.
     */
    public static final void addToGroup(final User_ user, final String groupID, final UserContext adminUserContext) {
        if (groupID == null || "".equals(groupID)) {//$NON-NLS-1$
            return;
        }

        PropStore saveGroup = null;

        GroupsProperty property = null;

        final int separatorIndex = groupID.indexOf("-"); //$NON-NLS-1$
        boolean isServerGroup = false;
        Project_ groupProj = null;

        if (separatorIndex == -1) {
            isServerGroup = true;
            final JournalDataInterpreter journalData = ServerAdmin.getJournalInfo().getJournalDataInterpreter();
            property = journalData.getGroupsProperty();
            saveGroup = journalData.getPropStoreForReadWrite(adminUserContext);
        } else {
            // Throws NumberFormatException for a non-numeric prefix; invalid or inactive projects
            // leave property null and the call does nothing.
            final int groupProjID = Integer.parseInt(groupID.substring(0, separatorIndex));

            groupProj = Engine.atoms.getProject((short) groupProjID);
            if (groupProj.isValid() && groupProj.isActive()) {
                final ProjectDataInterpreter projData = groupProj.getProjectDataInterpreter();
                property = projData.getGroupsProperty();
                saveGroup = projData.getPropStoreForReadWrite(adminUserContext);
            }
        }

        if (property == null) {
            return;
        }
        // find and update a copy of the group matching the group id.
        Group_ group = property.getGroup(groupID);
        if (group == null) {
            return;
        }

        final List<Group_> groups = new ArrayList<Group_>(Arrays.asList(property.getGroups()));
        // The group came from this same array, so the index is found and not -1.
        final int i = groups.indexOf(group);
        group = group.copy();
        groups.set(i, group);

        final List<String> members = new ArrayList<String>();
        for (final Principal member : group.getMembers()) {
            members.add(member.getEncoding());
        }

        // add the specified user to the group
        members.add(user.getPrincipal().getEncoding());

        group.updateMembers(members);

        final ReadWritePropStore rwsRoot = new ReadWritePropStore(saveGroup);
        final ReadWritePropStore rwsGroups = rwsRoot.getSubSpace("groups"); //$NON-NLS-1$
        // Writes under the "groups" subspace, the same layout that addToProjectInvitedGroup reads.
        SimpleProperties.saveMap(rwsGroups, GroupsProperty.PROP_DATA, GroupsProperty.groups2map(groups), false/*delay*/);

        saveGroup.commitChanges(AdminRecord_.createInstance());
    }

    /**
     * Adds the specified users to the hidden, "always there" group labeled "Invited"
     * which holds users invited to a project, but who have not accepted yet.
     * 
     * @param users the invited users
     * @param invitingUserContext the user context of the inviting user
     */
    public static final void addToProjectInvitedGroup(final Project_ project, final Collection<User> users, final UserContext invitingUserContext) {
        // Reloads groups from the writable store instead of using the cached property, so the edit
        // starts from the stored state.
        final PropStore projectProperties = project.getProjectDataInterpreter().getPropStoreForReadWrite(invitingUserContext);
        final GroupsProperty groupsProperty = new GroupsProperty();
        groupsProperty.setProject(project);
        groupsProperty.loadInstance(new ReadOnlyPropStore(projectProperties.getSubSpace("groups")));

        final List<Group_> groups = new ArrayList<Group_>(Arrays.asList(groupsProperty.getGroups()));
        final int existingInvitedGroupIndex = getExistingInvitedGroupIndex(groups);
        if (existingInvitedGroupIndex < 0) {
            Debug.err.println("WARNING: There was no 'Invited' group in the " + project.getName()//$NON-NLS-1$
                    + " space. One should have been created during a migration step or during space creation. But one is being created now instead."); //$NON-NLS-1$

            final Group_ newInvitedGroup = Group_.create(Group_.INVITED_GROUP_NAME, project);
            // A LinkedHashSet drops duplicate encodings and keeps insertion order.
            final Set<String> newEncodings = new LinkedHashSet<String>();
            for (final User user : users) {
                newEncodings.add(user.getPrincipal().getEncoding());
            }
            newInvitedGroup.updateMembers(newEncodings);
            groups.add(newInvitedGroup);
        } else {
            final Group_ existingMembersGroup = groups.get(existingInvitedGroupIndex);
            final Set<String> newEncodings = new LinkedHashSet<String>();
            for (final Principal member : existingMembersGroup.getMembers()) {
                newEncodings.add(member.getEncoding());
            }
            for (final User user : users) {
                newEncodings.add(user.getPrincipal().getEncoding());
            }
            existingMembersGroup.updateMembers(newEncodings);
            groups.set(existingInvitedGroupIndex, existingMembersGroup);
            // The existing group object is edited in place, so its principal is refreshed to
            // reflect the new members.
            existingMembersGroup.getPrincipal().refresh(new HashSet<>());
        }

        groupsProperty.saveGroups(new ReadWritePropStore(projectProperties.getSubSpace("groups")), groups);
        projectProperties.commitChanges(AdminRecord_.createInstance());
    }

    public static final void setProjectMembers(final Project_ project, final Collection<Principal> members, final UserContext adminUserContext) {
        final ProjectDataInterpreter projData = project.getProjectDataInterpreter();
        final GroupsProperty property = projData.getGroupsProperty();

        final PropStore projectProperties = projData.getPropStoreForReadWrite(adminUserContext);

        final List<Group_> groups = new ArrayList<Group_>(Arrays.asList(property.getGroups()));
        final int existingMembersGroupIndex = getExistingMembersGroupIndex(projData, groups);
        if (existingMembersGroupIndex < 0) {
            final Group_ newMembersGroup = Group_.create("Members", project); //$NON-NLS-1$
            final Set<String> newEncodings = new LinkedHashSet<String>();
            for (final Principal member : members) {
                newEncodings.add(member.getEncoding());
            }
            newMembersGroup.updateMembers(newEncodings);
            groups.add(newMembersGroup);
            // Stores the group encoding minus its "traction:g:" prefix, which is the short group
            // id.
            SimpleProperties.saveString(projectProperties, "project_members", newMembersGroup.getPrincipal().getEncoding().substring("traction:g:".length()));
        } else {
            final Group_ existingMembersGroup = groups.get(existingMembersGroupIndex).copy();
            final Set<String> newEncodings = new LinkedHashSet<String>();
            for (final Principal member : members) {
                newEncodings.add(member.getEncoding());
            }
            // Replaces the whole membership with the given principals rather than adding to it.
            existingMembersGroup.updateMembers(newEncodings);
            groups.set(existingMembersGroupIndex, existingMembersGroup);
            SimpleProperties.saveString(projectProperties, "project_members", existingMembersGroup.getPrincipal().getEncoding().substring("traction:g:".length()));
        }

        property.saveGroups(new ReadWritePropStore(projectProperties.getSubSpace("groups")), groups);
        projectProperties.commitChanges(AdminRecord_.createInstance());
    }

    private static final int getExistingInvitedGroupIndex(final List<Group_> groups) {
        int i = 0;
        for (final Group_ group : groups) {
            if (Group_.INVITED_GROUP_NAME.equals(group.getRawName())) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * The recorded members group encoding takes precedence; otherwise a group named "members" (any
     * case) or its localized form is used.
     */
    private static final int getExistingMembersGroupIndex(final ProjectDataInterpreter projData, final List<Group_> groups) {
        int i = 0;
        if (projData.hasMembers()) {
            final String principalId = projData.getMembersPrincipalGroupEncoding();
            for (final Group_ group : groups) {
                if (group.getPrincipal().getEncoding().equals(principalId)) {
                    return i;
                }
                i++;
            }
        }
        i = 0;
        for (final Group_ group : groups) {
            // The raw name carries no "[project] " prefix, so this name check matches in any project.
            final String groupName = group.getRawName();
            if ("members".equalsIgnoreCase(groupName) || i18n.core("acladmin_migration_group_project_members").equalsIgnoreCase(groupName)) { //$NON-NLS-1$ //$NON-NLS-2$
                return i;
            }
            i++;
        }
        return -1;
    }
}
