package tsi.sdk.props;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropEditingErrors;
import com.bralatix.sdk.props.PropEditingInterface;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.Project_;
import core.traction.sdk.admin.LiveGroupDefinition;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The interface to the {@link GroupsProperty} class.
 */
public final class GroupsPropertyInterface implements PropEditingInterface
{
  /**
   * The name of the parameter that specifies the intended action.
   */
  public static final String PROP_ACTION = "action";

  /**
   * The name of the parameter that encodes the existing group set.
   */
  public static final String PROP_GROUPS = "groups";

  /**
   * The name of the parameter that specifies the new group name (if any).
   */
  public static final String PROP_NEW = "new";

  /**
   * The name of the parameter that specifies the old group name (if any).
   */
  public static final String PROP_OLD = "old";

  /**
   * The name of the parameter that specifies which group to delete (if any).
   */
  public static final String PROP_DELETE = "delete";

  /**
   * The name of the parameter that lists group members (if any).
   * This value is not escaped.
   */
  public static final String PROP_MEMBERS = "members";

  /**
   * The group id prefix: 'traction:g:'.
   */
  public static final String GROUP_ID_PREFIX = "traction:g:";

  /**
   * The main group editor template.
   */
  private static final String GROUP_EDITOR_SDL_TEMPLATE_SPEC =
    "com.bralatix.sdl.admin.groupeditor";

  /**
   * Our parent groups property.
   */
  private final GroupsProperty property;

  public GroupsPropertyInterface(GroupsProperty property)
  {
    this.property = property;
  }

  /**
   * Parse and handle incoming form data, converting to a set of
   * field data that we want to save.
   *
   * @param formParameters the form parameters to apply to our property
   * @param namespace the namespace the data appears in
   */
  @Override
  public void parseFormComponent(GetProperty formParameters,
    GetPutProperty namespace, PropEditingErrors errors__ignored)
  {
    // The edits are made on a copy of the list, and the result is written to the namespace rather
    // than back into the property.
    ArrayList<GroupProperty> groups = new ArrayList<>(property.getGroups());
    String groupId = SimpleProperties.loadString(
      formParameters, PROP_GROUPS);
    String groupOld = SimpleProperties.loadTrimmedOrEmpty(
      formParameters, PROP_OLD);
    // "*" in the groups field asks for a brand new group. Any other value names an existing group
    // id, which a non-empty "old" field overrides.
    boolean createNewGroup = "*".equals(groupId);

    Debug.setup.println("The 'groups' field was '", groupId, '\'');
    Debug.setup.println("The 'old' field was '", groupOld, '\'');

    if (!createNewGroup) {
      if (!groupOld.isEmpty()) {
        groupId = groupOld;
      }
    }

    // With no groups field and no "old" value, nothing is edited, but the unchanged list is still
    // saved below.
    if (groupId != null) {
      GroupProperty group =
        property.getGroup(groupId);
      String groupNew =
        SimpleProperties.loadTrimmedOrEmpty(
          formParameters, PROP_NEW);
      String groupDelete =
        SimpleProperties.loadTrimmedOrEmpty(
          formParameters, PROP_DELETE);

      // The id did not match, so fall back to looking the group up by its new name. This keeps a
      // resubmitted create from adding the same group twice.
      if (group == null) {
        group = property.getGroupByName(groupNew);
      }

      if (group == null)
      {
        // Nope, we gotta create a group here.
        if (groupDelete.isEmpty())
        {
          if (groupNew.isEmpty()) {
            groupNew = "Untitled";
          } else {
            // A blank name becomes "Untitled". Any other name is filtered as plain text and then
            // trimmed.
            groupNew = Transformer.inputTextOnlySetting().transform(groupNew).trim();
          }
          if (isReservedGroupName(groupNew)) {
            throw new IllegalArgumentException("This is a reserved name and cannot be used.");
          }
          Project_ gproj = property.getProject();
          if (createNewGroup) {
            group =
                GroupProperty.createInstanceForName(groupNew, gproj);
            Debug.setup.println("Creating a new group called '", groupNew, "', ",
                gproj == null ? "at the server level " : ("in the project " + gproj.getName()));
          } else {
            Debug.setup.println("Resurrecting the group ", groupId,
                " called '", groupNew, "', ",
                gproj == null ? "at the server level " : ("in the project " + gproj.getName()));
            // Assumes groupId starts with GROUP_ID_PREFIX. For example, "traction:g:42" yields
            // "42". A shorter id throws StringIndexOutOfBoundsException.
            String useGroupId = groupId.substring(GROUP_ID_PREFIX.length());
            group = GroupProperty.createInstance(
                useGroupId,
                groupNew,
                property.getProject());
          } // if-else create a new groupId value, or use the given one.
          groups.add(group);
        }
      }
      else
      {
        // Deletion needs the delete field to equal the same id that selected the group. A mismatch
        // falls through to a rename instead.
        if (groupDelete.equals(groupId))
        {
          if ("__invited".equals(group.getRawName()))
          {
            throw new IllegalArgumentException
              ("You can't delete this group.");
          }
          // Setting group to null skips the member update below.
          groups.remove(group);
          group = null;
        }
        else
        {
          // The stored group is replaced by a copy, so edits never touch the instance the property
          // still holds. indexOf relies on getGroup returning an element that is equal to one in
          // the list.
          int i = groups.indexOf(group);
          group = group.copy();
          groups.set(i, group);
          // A rename is silently skipped, with no error, for the invited group itself or for any
          // reserved name.
          groupNew = Transformer.inputTextOnlySetting().transform(groupNew).trim();
          if (!groupNew.isEmpty()) {
            // invited groups have a name, but should remain '__Invited' -- except for
            // localized users.
            if (!"__invited".equals(group.getRawName()) && !isReservedGroupName(groupNew)) {
              group.setName(groupNew);
            }
          }
        }
      }

      if (group != null)
      {
        // We have a group at this point.
        Set<String> members = new LinkedHashSet<>();
        // The escaped list form is tried first. Only when it cannot be loaded is the raw "members"
        // value used as a single member. With neither present, the group ends up with no members.
        if (!SimpleProperties.loadList(formParameters,
          PROP_MEMBERS + "__escaped", members, 3))
        {
          // Can't load as a list, load as a single, unescaped string
          // (members rather than members__escaped)...
          String singleMember =
            SimpleProperties.loadString(formParameters, PROP_MEMBERS, null);
          if (singleMember != null)
          {
            members.add(singleMember);
          }
        }
        group.setMembers(members);
      }
    }

    SimpleProperties.saveMap(
      namespace,
      "data",
      GroupsProperty.groups2map(groups),
      false);
  }

  /**
   * The reserved names are compared in lower case, so "Invited" and "__Invited" are reserved too.
   * The localized name is lowered the same way before it is compared.
   */
  private static final boolean isReservedGroupName(String groupName) {
    String groupNameCompare = groupName.toLowerCase();
    return groupNameCompare.equals("__invited") || groupNameCompare.equals("invited") || groupNameCompare.equals(i18n.core("group_Invited").toLowerCase());
  }

  /**
   * Render out the contents of this property in another context.
   *
   * @param scope the scope for this template
   * @param out the place to write to
   *
   * @exception IOException in case of problems, or a rendering exception
   *  on problem with SDL
   */
  @Override
  public void renderFormComponent(Scope scope, PrintWriter out,
    GetProperty namespace)
    throws IOException
  {
    Context context = scope.getContext();

    ArrayList<GroupProperty> groups = new ArrayList<>(property.getGroups());
    String groupid = SimpleProperties.loadString(
      context.getUrl(), namespace.fullyQualify(PROP_GROUPS), null);
    String groupRawName = null;
    GroupProperty group = null;
    boolean selectFirst = false;
    // Any missing or unmatched id, and any "*" whose name is not found, falls back to the first
    // group. With no groups at all, nothing is selected.
    if (groupid == null)
    {
      selectFirst = true;
    }
    else if (groupid.equals("*"))
    {
      // Special; look this up by the requested name.
      String groupnew =
        SimpleProperties.loadString(context.getUrl(),
          namespace.fullyQualify(PROP_NEW), null);
      if ((group = property.getGroupByName(groupnew)) == null)
      {
        selectFirst = true;
      }
      else
      {
        // After a create, the group is only known by its name, so its real encoded id is
        // substituted for "*".
        groupid = group.getPrincipal().getEncoding();
        groupRawName = group.getRawName();
      }
    }
    else
    {
      // Normal group id.
      if ((group = property.getGroup(groupid)) == null)
      {
        selectFirst = true;
      }
      else
      {
        groupRawName = group.getRawName();
      }
    }

    // Default to the first item in the list.
    if (selectFirst)
    {
      // Pick the first group.
      List<GroupProperty> g = property.getGroups();
      if (CollectionsUtil.isNullOrEmpty(g))
      {
        group   = null;
        groupid = null;
      }
      else
      {
        group   = g.getFirst();
        groupid = group.getPrincipal().getEncoding();
        groupRawName = group.getRawName();
      }
    }

    SdlFactory sdl = context.getSdlFactory();
    CompiledTemplate template =
      sdl.getCompiledTemplate(GROUP_EDITOR_SDL_TEMPLATE_SPEC);
    Tag root = template.getRootBlock();
    scope = scope.create(root);
    int sz = groups.size();
    // Each row holds two values: the encoded principal and the local name.
    String[][] groupsdata = new String[sz][];
    for (int i = 0; i < sz; i++)
    {
      GroupProperty g = groups.get(i);
      groupsdata[i] = new String[] { g.getPrincipal().getEncoding(),
                                     g.getLocalName() };
    }

    String[][] members = null;
    if (group != null)
    {
      LiveGroupDefinition liveGroup = group.toLiveGroup();
      // A group that cannot be resolved is logged and shown with members left null, instead of
      // aborting the render.
      if (liveGroup == null)
      {
        Debug.logWarning(Debug.setup,
          new NullPointerException("live group definition"),
          "Failed to load definition for group " + group);
      }
      else
      {
        Set<Principal> memberPrincipals = liveGroup.getMembers();
        sz = memberPrincipals.size();
        members = new String[sz][];
        int i = 0;
        for (Principal p : memberPrincipals)
        {
          members[i] = p.toArray(context);
          i++;
        }
      }
    }

    scope.setVariable("groups", groupsdata);
    // Null ids and names are passed to the template as empty strings.
    scope.setVariable("curgroup", StringUtils.defaultString(groupid));
    scope.setVariable("curgrouprawname", StringUtils.defaultString(groupRawName));
    scope.setVariable("members", members);
    // The flag is passed to the template as "t" or "f", not as a boolean.
    scope.setVariable("showProjectSelector",
      property.getShowProjectSelector() ? "t" : "f");

    root.eval(scope, out);
  }
}
