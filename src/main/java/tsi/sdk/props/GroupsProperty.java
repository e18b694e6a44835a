package tsi.sdk.props;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.AbstractPropertyLoader;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropEditingInterface;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.PropertyLoader;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.sdk.UserContext;
import core.traction.sdk.admin.LiveGroupDefinition;
import core.traction.server.background.AsyncPrincipalCacheFiller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.admin.principal.TractionGroup;

/**
 * <p>
 * {@link GroupsProperty} holds/edits the list of groups that are available within a {@link PropStore}.
 *
 */
public final class GroupsProperty
{
  /**
   * This property is stored as a simple prop that will be a sequence of <code>data.0</code>, <code>data.1</code>, and so on
   * by the {@link ComplexPropertyList}.
   */
  public static final String PROP_DATA = "data";

  private abstract static class GroupsPropertyLoader extends AbstractPropertyLoader<GroupsProperty> {
    protected GroupsPropertyLoader() {
      super(GroupsProperty.class);
    }

    @Override
    public final GroupsProperty apply(final String name, final String rawValue) {
      // A null raw value yields no property instead of an empty one.
      if (rawValue == null) return null;
      final GroupsProperty groups = new GroupsProperty();
      // Runs before loading so a project loader can set the selector flag and project id before
      // groups are read.
      onBeforeLoad(groups);
      groups.loadInstance(rawValue);
      return groups;
    }

    protected abstract void onBeforeLoad(GroupsProperty groups);
  }

  public static final PropertyLoader<GroupsProperty> JOURNAL_GROUPS_PROPERTY_LOADER = new GroupsPropertyLoader() {
    @Override
    protected final void onBeforeLoad(final GroupsProperty groups) {}
  };

  public static final PropertyLoader<GroupsProperty> projectGroupsPropertyLoader(final int projectId) {
    return new GroupsPropertyLoader() {
      @Override
      protected final void onBeforeLoad(final GroupsProperty groups) {
        groups.setShowProjectSelector(true);
        groups.setProjectId(projectId);
      }
    };
  }

  public static final void getEveryTractionGroup(final Collection<? super Principal> collection) {
    // Without a current journal nothing is added, and the collection is left unchanged.
    if (!ServerAdmin.hasCurrentJournal()) return;
    final JournalDataInterpreter journalData = ServerAdmin.getJournalInfo().getJournalDataInterpreter();
    add(journalData.getGroupsProperty().getGroups(), collection);
    for (final Project_ p: core.traction.Engine.atoms.getProjects()) {
      add(p.getProjectDataInterpreter().getGroupsProperty().getGroups(), collection);
    }
  }

  private static final void add(final List<GroupProperty> groups, final Collection<? super Principal> collection) {
    groups.stream().map(GroupProperty::getPrincipal).forEach(collection::add);
  }


  public static final void getTractionGroupsMemberOf(final Context context, final Principal p, final Collection<? super Principal> collection) {
    if (!ServerAdmin.hasCurrentJournal()) return;
    //collect groups from journal and visible projects
    final JournalDataInterpreter journalData = ServerAdmin.getJournalInfo().getJournalDataInterpreter();
    if (journalData != null) {
        addTractionGroupsMemberOf(context, p, journalData.getGroupsProperty().getGroups(), collection);
        for (final Project_ proj: core.traction.Engine.atoms.getProjects()) {
          addTractionGroupsMemberOf(context, p, proj.getProjectDataInterpreter().getGroupsProperty().getGroups(), collection);
        }
    }
  }
  
  public static void fixGroupsForNewProject(final String groupsDataEncodingFromTemplate, final GetPutProperty newProjectProperties) {
    final Map<String, String> rawMap = new HashMap<>();
    final GroupsProperty g = new GroupsProperty();
    NativeTypeConversion.string2map(groupsDataEncodingFromTemplate, rawMap);
    // Decodes the template's encoded groups and re-saves them under the new project's "groups"
    // namespace.
    g.loadInstance(rawMap);
    g.saveInstance(newProjectProperties.getNamespace("groups"));
  }

  private static final void addTractionGroupsMemberOf(final Context context, final Principal p, final List<GroupProperty> groups, final Collection<? super Principal> collection) {
    for (final GroupProperty g: groups) {
      final LiveGroupDefinition liveGroup = g.toLiveGroup();
      // A group whose definition cannot be loaded is logged and skipped so the other groups are
      // still checked.
      if (liveGroup == null) {
        //the group definition could not be loaded; log it and skip the group
        Debug.logWarning(Debug.setup, new NullPointerException("LiveGroupDefinition for " + g), "Failed to load live group definition for " + g.getPrincipalEncoding());
        continue;
      }
      if (liveGroup.contains(p,null)) {
        final Principal principal = g.getPrincipal();
        // A group is reported only if the principal contains p and the group is visible to p in
        // this context.
        if (principal.isVisibleMemberOf(p, context)) {
          collection.add(principal);
        }
      }
    }
  }

  /**
   * In journal-context {@link GroupProperty}s, this is <code>false</code>;
   * in project-context {@link GroupProperty}s, this is <code>true</code>.
   */
  private volatile boolean showProjectSelector = false;

  /**
   * A list of all the groups within this property.  This is not any other groups within the journal properties,
   * e.g., possibly not all groups available within the entire journal.
   */
  private volatile ImmutableList<GroupProperty> groups;

  /**
   * -101 means no project; getProject returns null for it.
   */
  private volatile int projectId = -101;

  public void setShowProjectSelector(final boolean showProjectSelector) {
    this.showProjectSelector = showProjectSelector;
  }

  public boolean getShowProjectSelector() {
    return showProjectSelector;
  }

  public void setProjectId(final int projectId) {
    this.projectId = projectId;
  }

  /**
   * Concurrency:  Simple JVM-wide.
   */
  public Project_ getProject() {
    if (projectId == -101) return null;
    return core.traction.Engine.atoms.getProject(projectId);
  }

  /**
   * Concurrency: Simple JVM-wide.
   */
  public List<GroupProperty> getGroups() {return ObjectsUtil.defaultIfNull(groups, ImmutableList::of);}

  /**
   * Find a group, by local name, in this set of groups.  If no group matching the specified name
   * exists, <code>null</code> is returned.
   */
  public GroupProperty getGroupByName(final String name) {
    if (name == null) return null;
    //the name comparison is case sensitive
    return getGroup(group -> name.equals(group.getLocalName()));
  }

  public GroupProperty getGroup(final Predicate<GroupProperty> finder) {
    // Reads the volatile field once so the null check and the loop use the same list even if a
    // reload happens meanwhile.
    final List<GroupProperty> useGroups = this.groups;
    if (useGroups == null) return null;

    for (final GroupProperty group: useGroups) {
      if (finder.test(group)) return group;
    }

    return null;
  }
  
  /**
   * Finds group by Id, but if given a principal encoding will strip it to Id
   */
  public GroupProperty getGroup(String id) {
    if (id == null) return null;
    if (id.startsWith(TractionGroup.ENCODING_PREFIX)) {
      // Strips the first 11 characters, which assumes the prefix is exactly that long; "abc" with
      // the prefix becomes "abc".
      id = id.substring(11);
    }
    
    final String searchId = id;
    return getGroup(group -> (searchId.equals(group.getId())));
  }
  
  /**
   * Update all groups with the specified renamings.
   *
   * @param originalPrincipal - The {@link Principal} being renamed.
   * @param updatedPrincipal - The {@link Principal} with the new name.
   */
  public void updatePrincipal(final Principal originalPrincipal, final Principal updatedPrincipal) {
    final HashMap<Principal, Principal> map = new HashMap<Principal, Principal>();
    map.put(originalPrincipal, updatedPrincipal);
    updatePrincipals(map);
  }


  /**
   * Update the group membership for all groups as necessary by substituting out renamed {@link Principal}s as
   * specified in the given map.
   *
   * @param original2updated - A map from original {@link Principal} to replacement {@link Principal}.  If the
   *  replacement {@link Principal} is <code>null</code>, the original {@link Principal} should be simply removed
   *  from any containing groups.  If the {@link Principal} does not need updating, and should remain in any
   *  containing groups in which it is a member, the {@link Principal} is simply not added to this map.
   */
  public void updatePrincipals(final Map<Principal, Principal> original2updated) {
    final List<GroupProperty> useGroups = this.groups;
    if (useGroups == null) return;

    for (final GroupProperty group: useGroups) {
      final LiveGroupDefinition liveGroup = group.toLiveGroup();
      // A group whose definition cannot be loaded keeps its old members rather than stopping the
      // update of the other groups.
      if (liveGroup == null) {
        //the group definition could not be loaded; log it and leave the group unchanged
        Debug.logWarning(Debug.setup, new NullPointerException("LiveGroupDefinition for " + group), "Failed to load live group definition for " + group.getPrincipalEncoding() + "; members will not be updated");
        continue;
      }

      final Set<Principal> originalMembers = liveGroup.getMembers();
      final Set<Principal> updateMembers = new LinkedHashSet<Principal>();
      for (final Principal op: originalMembers) {
        // A member missing from the map is kept; a member mapped to null is removed; a member
        // mapped to a value is replaced by it. Using a set means two members renamed to the same
        // principal become one.
        if (!original2updated.containsKey(op)) {
          updateMembers.add(op); //if this Principal was not renamed, keep it in the group
        }
        else {
          final Principal np = original2updated.get(op);
          if (np == null) continue; //this group member was deleted, remove it from the group
          updateMembers.add(np); //this Principal was renamed, update it in the group
        }
      }

      //update the group to have the replaced Principals
      group.setMemberPrincipals(updateMembers);
    }
  }

  //
  // GetProperty
  //
  public boolean loadInstance(final GetProperty store) {
    final HashMap<String, String> map = new HashMap<String, String>();
    SimpleProperties.loadMap(store, PROP_DATA, map);
    return loadInstance(map);
  }

  public boolean loadInstance(final String rawDataValue) {
    final HashMap<String, String> map = new HashMap<String, String>();
    NativeTypeConversion.string2map(rawDataValue, map);
    return loadInstance(map);
  }

  public boolean loadInstance(final Map<String, String> map) {
    final ArrayList<GroupProperty> grouplist = map2groups(map);
    // Groups are sorted before being frozen, so getGroups order follows GroupProperty's natural
    // order, not stored order.
    Collections.sort(grouplist);
    // Publishes a new immutable list in one volatile write, so readers see either the old or the
    // new list, never a partial one.
    this.groups = ImmutableList.copyOf(grouplist);
    return true;
  }


  //
  // GetPutProperty
  //
  public void saveInstance(final GetPutProperty store) {
    saveGroups(store, getGroups());
  }

  public void saveGroups(final GetPutProperty store, final List<GroupProperty> grouplist) {
    SimpleProperties.saveMap(store, PROP_DATA, groups2map(grouplist));
  }


  //
  // Convenience
  //
  public PropEditingInterface getEditingInterface() {
    return new GroupsPropertyInterface(this);
  }

  private static final ArrayList<GroupProperty> map2groups(final Map<String, String> map) {
    final ArrayList<GroupProperty> groups = new ArrayList<GroupProperty>();

    final ComplexPropertyList<GroupProperty> list = new ComplexPropertyList<GroupProperty>(/*campus*/null, groups, GroupProperty.class);
    list.loadInstance(SimpleProperties.asGetProperty(map));

    return groups;
  }

  public static final HashMap<String, String> groups2map(final List<GroupProperty> groups) {
    final HashMap<String, String> map = new HashMap<String, String>();

    final ComplexPropertyList<GroupProperty> list = new ComplexPropertyList<GroupProperty>(/*campus*/null, groups, GroupProperty.class);
    list.saveInstance(SimpleProperties.asGetPutProperty(map));

    return map;
  }


  public enum AddToGroupResult {
    /**
     * Only SUCCESS and SUCCESS_NO_OP count as successful.
     */
    NO_NEW_MEMBERS(false), NO_GROUP(false), INVALID_GROUP(false), FAILURE(false), SUCCESS(true), SUCCESS_NO_OP(true);

    private final boolean success;

    private AddToGroupResult(final boolean success) {
      this.success = success;
    }

    public boolean wasSuccessful() {
      return success;
    }
  };

  /**
   * Add the specified non-deleted {@link User} to the designated group.
   *
   * @return A {@link AddToGroupResult} describing the status of the operation.
   */
  public static final AddToGroupResult addUserToGroup(final UserContext adminUserContext, final String groupId, final User user) {
    // A null user gives NO_NEW_MEMBERS, the same as an empty set.
    return user != null ? addUsersToGroup(adminUserContext, groupId, ImmutableSet.of(user)) : AddToGroupResult.NO_NEW_MEMBERS;
  }

  /**
   * Add the specified non-deleted, non-null {@link User}s to the designated group.
   *
   * @return A {@link AddToGroupResult} describing the status of the operation.
   */
  public static final AddToGroupResult addUsersToGroup(final UserContext adminUserContext, final String groupId, final Set<? extends User> users) {
    if (StringUtils.isBlank(groupId)) return AddToGroupResult.NO_GROUP;
    if (CollectionsUtil.isNullOrEmpty(users)) return AddToGroupResult.NO_NEW_MEMBERS;

    // Get all user principals
    final Set<Principal> userPrincipals = users.stream()
      .map(User_.class::cast)
      .map(User_::getPrincipalImpl)
      .filter(Objects::nonNull)
      .collect(Collectors.toCollection(LinkedHashSet::new));

    // Add to group
    return addToGroup(adminUserContext, groupId, userPrincipals);
  }

  /**
   * @return A {@link AddToGroupResult} describing the status of the operation.
   */
  public static final AddToGroupResult addToGroup(final UserContext adminUserContext, final String groupId, final Set<? extends Principal> newMembers) {
    if (StringUtils.isBlank(groupId)) return AddToGroupResult.NO_GROUP;
    if (CollectionsUtil.isNullOrEmpty(newMembers)) return AddToGroupResult.NO_NEW_MEMBERS;
    
    //get property and prop store
    PropStore saveGroup = null;
    GroupsProperty property = null;
    int dash;
    // A group id with no dash belongs to the journal; an id like "12-abc" belongs to project 12,
    // parsed from the text before the first dash. A non-numeric prefix throws
    // NumberFormatException.
    dash = groupId.indexOf("-");
    if (dash == -1) {
      final JournalDataInterpreter journalData = ServerAdmin.getJournalInfo().getJournalDataInterpreter();
      property = journalData.getGroupsProperty();
      saveGroup = journalData.getPropStoreForReadWrite(adminUserContext);
    }
    else {
      final int groupProjID = Integer.parseInt(groupId.substring(0, dash));
      // The project id is narrowed to short here, so an id above 32767 wraps to a negative value.
      final Project_ groupProj = core.traction.Engine.atoms.getProject((short)groupProjID);
      if (groupProj.isValid() && groupProj.isActive()) {
        final ProjectDataInterpreter projData = groupProj.getProjectDataInterpreter();
        property = projData.getGroupsProperty();
        saveGroup = projData.getPropStoreForReadWrite(adminUserContext);
      }
    }
    
    // Reached when the group's project is not valid or not active; no store was opened for writing
    // in that case.
    if (property == null) {
      return AddToGroupResult.INVALID_GROUP;
    }

    // Find the group within the property (and create a copy)
    GroupProperty group = property.getGroup(groupId);
    if (group == null) return AddToGroupResult.INVALID_GROUP;
    // The in-memory list is immutable and shared with readers, so edits go to a copied list and a
    // copied group; the live GroupsProperty is left as it was.
    final List<GroupProperty> groups = new ArrayList<>(property.getGroups()); //find the index of the group within the copied list
    final int i = groups.indexOf(group);
    // Replacing at the index found before copying keeps the group's position, so the saved
    // sequence keeps the same order as the loaded one.
    group = group.copy();
    //replace the group in the copy so when we modify it we can save it in the copy and ignore the one in memory
    groups.set(i, group);

    //update membership and write to prop store
    final LiveGroupDefinition liveGroup = group.toLiveGroup();
    // Unlike the loops that log and skip a group whose definition cannot be loaded, this path
    // throws, so nothing is written to the store.
    if (liveGroup == null) {
      throw new ConfigurationException("Failed to load LiveGroupDefinition for group " + group.getPrincipalEncoding() + ".");
    }

    // Existing members come first and the set drops duplicates, so adding a member who is already
    // present leaves the list unchanged apart from order.
    final Set<String> memberEncodings = new LinkedHashSet<>();
    liveGroup.getMembers().stream().map(Principal::getEncoding).forEach(memberEncodings::add);
    // Null and invalid principals are dropped silently, so a non-empty input can still add nobody.
    newMembers.stream().filter(Objects::nonNull)
      .filter(Principal::isValid)
      .map(Principal::getEncoding)
      .forEach(memberEncodings::add);

    group.setMembers(memberEncodings);

    // Writes the whole copied list, not just the changed group, because the store keeps groups as
    // one indexed sequence (data.0, data.1, ...); writing only one entry would drop or misnumber
    // the others.
    SimpleProperties.saveMap(saveGroup.toWriteOnly().getNamespace("groups"), PROP_DATA, groups2map(groups), false); // write the full list
    final int commitResult = saveGroup.commitChanges(AdminRecord_.createInstance());

    //return a commit result
    AddToGroupResult outcome;
    // A commit result of 0 is reported as SUCCESS_NO_OP, 1 as FAILURE, and any other value as
    // SUCCESS.
    switch (commitResult) {
    case 0:
        outcome = AddToGroupResult.SUCCESS_NO_OP;
        break;
      case 1:
        outcome = AddToGroupResult.FAILURE;
        break;
      default:
        outcome = AddToGroupResult.SUCCESS;
        break;
    }
    return outcome;
  }

  /**
   * Adds the specified users to the project's Invited group, recreating that group if it is missing.
   */
  public static final void addToProjectInvitedGroup(final Project_ project, final Collection<User_> users, final Context_ invitingUserContext) {
    final PropStore projectProperties = project.getProjectDataInterpreter().getPropStoreForReadWrite(invitingUserContext.getUserContext());
    GroupsProperty groupsProperty = new GroupsProperty();
    groupsProperty.setProjectId(project.getId());
    // Loads a fresh copy from the store rather than the cached property, so the edit starts from
    // what is stored.
    groupsProperty.loadInstance(projectProperties.toReadOnly().getNamespace("groups"));
    final List<GroupProperty> groups = new ArrayList<>(groupsProperty.getGroups());
    final int existingInvitedGroupIndex = getExistingInvitedGroupIndex(groups);

    // A missing Invited group is recreated and appended rather than treated as an error, so the
    // users are still added.
    if (existingInvitedGroupIndex < 0) {
      final GroupProperty newInvitedGroup = GroupProperty.createInstanceForInvitedGroup(project);
      Debug.logWarning("There was no 'Invited' group in the " + project.getName() + " space. One should have been created during during space creation, or during a subsequent migration step, and this group is not allowed to be deleted. The group is being recreated now with id '" + newInvitedGroup.getId() + "'.");
      newInvitedGroup.addUsers(users);
      groups.add(newInvitedGroup);
    }
    else {
      final GroupProperty existingMembersGroup = groups.get(existingInvitedGroupIndex);
      final Date now = new Date();
      existingMembersGroup.addUsers(users);
      groups.set(existingInvitedGroupIndex, existingMembersGroup);
      // The group's principal is refreshed after the change so that cached membership reflects the
      // new users.
      existingMembersGroup.getPrincipal().refresh(AsyncPrincipalCacheFiller.createTracker(now));
    }

    groupsProperty.saveGroups(projectProperties.toReadWrite().getNamespace("groups"), groups);
    projectProperties.commitChanges(AdminRecord_.createInstance());
  }

  private static final int getExistingInvitedGroupIndex(final List<GroupProperty> groups) {
    int i = 0;
    for (final GroupProperty group : groups) {
      // The Invited group is matched by its raw name "__invited", not by id; the first match wins.
      if ("__invited".equals(group.getRawName())) {
        return i;
      } else {
        i++;
      }
    }
    return -1;
  }

  public static final void setProjectMembers(final Project_ project, final Collection<Principal> members, final UserContext adminUserContext) {
    final ProjectDataInterpreter projData = project.getProjectDataInterpreter();
    final GroupsProperty property = projData.getGroupsProperty();
    final PropStore projectProperties = projData.getPropStoreForReadWrite(adminUserContext);
    final List<GroupProperty> groups = new ArrayList<>(property.getGroups());
    // Prefers the group whose encoding matches the project's recorded members group; only if none
    // matches does it fall back to a name match.
    final int existingMembersGroupIndex = getExistingMembersGroupIndex(projData, groups);

    // With no members group, a new one is created and appended; otherwise the existing group's
    // members are fully replaced, not merged.
    if (existingMembersGroupIndex < 0) {
      final GroupProperty newMembersGroup = GroupProperty.createInstanceForMembersGroup(project);
      Set<String> newEncodings = new LinkedHashSet<>();
      for (Principal member:members) {
        newEncodings.add(member.getEncoding());
      }
      newMembersGroup.setMembers(newEncodings);
      groups.add(newMembersGroup);
      // The "project_members" value is the group encoding minus its first 11 characters, the same
      // stripping getGroup(String) does, so the stored id matches getGroup lookups.
      SimpleProperties.saveString(projectProperties, "project_members", newMembersGroup.getPrincipal().getEncoding().substring(11));
    }
    else {
      final GroupProperty existingMembersGroup = groups.get(existingMembersGroupIndex).copy();
      Set<String> newEncodings = new LinkedHashSet<>();
      for (Principal member:members) {
        newEncodings.add(member.getEncoding());
      }
      // Replaces membership with exactly the given principals; an empty collection leaves the
      // group with no members.
      existingMembersGroup.setMembers(newEncodings);
      groups.set(existingMembersGroupIndex, existingMembersGroup);
      SimpleProperties.saveString(projectProperties, "project_members", existingMembersGroup.getPrincipal().getEncoding().substring(11));
    }
    property.saveGroups(projectProperties.toReadWrite().getNamespace("groups"), groups);
    projectProperties.commitChanges(AdminRecord_.createInstance());
  }
  
  private static final int getExistingMembersGroupIndex(final ProjectDataInterpreter projData, final List<GroupProperty> groups) {
    int i = 0;
    if (projData.hasMembers()) {  
      String principalId = projData.getMembersPrincipalGroupEncoding();
      for (final GroupProperty group : groups) {
        if (group.getPrincipal().getEncoding().equals(principalId)) {
          return i;
        } else {
          i++;
        }
      }
    }
    // Fallback match is case-insensitive on "members" or the localized migration name; the first
    // match wins. The raw name is used, as getName carries a "[project] " prefix.
    i = 0;
    for (final GroupProperty group : groups) {
      String groupName = group.getRawName();
      if ( "members".equalsIgnoreCase(groupName) ||
           i18n.core("acladmin_migration_group_project_members").equalsIgnoreCase(groupName) ) {
        return i;
      } else {
        i++;
      }
    }
    return -1;
  }

  public final List<Principal> getPrincipals() {
    return getGroups().stream()
      .map(GroupProperty::getPrincipal)
      .collect(Collectors.toList());
  }
}
