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
 * The PropEditingInterface for the groups property.
 */
public final class GroupsPropertyInterface implements PropEditingInterface {
	public static final String PROP_ACTION = "action";
	public static final String PROP_GROUPS = "groups";
	public static final String PROP_NEW = "new";
	public static final String PROP_OLD = "old";
	public static final String PROP_DELETE = "delete";
	
	public static final String PROP_MEMBERS = "members";
	
	/**
	 * Group ids in form input carry this prefix; resurrecting a group strips exactly this many
	 * characters to get the id passed to GroupProperty.createInstance.
	 */
	public static final String GROUP_ID_PREFIX = "traction:g:";
	
	private static final String GROUP_EDITOR_SDL_TEMPLATE_SPEC = "com.bralatix.sdl.admin.groupeditor";
	
	private final GroupsProperty property;
	
	public GroupsPropertyInterface(GroupsProperty property) {
		this.property = property;
	}
	
	/**
	 * Reserved names are compared in lower case, so "Invited" and "INVITED" are reserved too; the
	 * localized name is lowered the same way before it is compared.
	 */
	private static boolean isReservedGroupName(String groupName) {
		final String groupNameCompare = groupName.toLowerCase();
		return groupNameCompare.equals("__invited")
				|| groupNameCompare.equals("invited")
				|| groupNameCompare.equals(i18n.core("group_Invited").toLowerCase());
	}

	@Override
	public void parseFormComponent(GetProperty formParameters, GetPutProperty namespace, PropEditingErrors errors) {
		// Every time we get this, we need to approach it carefully.  It may be
		// a change to one group or property.
		ArrayList<GroupProperty> groups = new ArrayList<>(property.getGroups());
		// The groups field may be a group id, "*" for a new group, or absent (null), in which case
		// no group is changed and the list is saved back as loaded.
		String groupId = SimpleProperties.loadString(formParameters, PROP_GROUPS);
		String groupOld = SimpleProperties.loadTrimmedOrEmpty(formParameters, PROP_OLD);
		final boolean createNewGroup = "*".equals(groupId);

		Debug.setup.println("The 'groups' field was '", groupId, Character.valueOf('\''));
		Debug.setup.println("The 'old' field was '", groupOld, Character.valueOf('\''));

		// When "old" is set and this is not a new-group request, "old" wins over "groups", so
		// selecting another pane while editing still applies the edit to the group that was being
		// shown.
		if (createNewGroup == false && groupOld.isEmpty() == false) {
			/*
			 * We have an old group ID, which always indicates changes to the
			 * internals of the group, while the groups field may or may not
			 * indicate the selection of a new pane.
			 */
			groupId = groupOld;
		}

		if (groupId != null) {
			GroupProperty group = property.getGroup(groupId);
			String groupNew = SimpleProperties.loadTrimmedOrEmpty(formParameters, PROP_NEW);
			String groupDelete = SimpleProperties.loadTrimmedOrEmpty(formParameters, PROP_DELETE);

			if (group == null) {
				// We can have the group by name if we're not editing a specific group
				group = property.getGroupByName(groupNew);
			}

			// No group was found by id or by name: with no delete request this creates the group,
			// and with a delete request for an unknown group nothing happens.
			if (group == null) {
				if (groupDelete.isEmpty()) {
					// We don't know the group - so groupId is a new name that we're creating

					// Make sure the group name is not reserved
					if (groupNew.isEmpty()) {
						groupNew = "Untitled";
					} else {
						groupNew = Transformer.inputTextOnlySetting().transform(groupNew).trim();
					}
					if (isReservedGroupName(groupNew)) {
						throw new IllegalArgumentException("This is a reserved name and cannot be used.");
					}
					
					Project_ gproj = property.getProject();
					if (createNewGroup) {
						group = GroupProperty.createInstanceForName(groupNew, gproj);
						
						Debug.setup.println("Creating a new group called '", groupNew, "', ", (gproj == null ? "at the server level " : "in the project " + gproj.getName()));
					} else {
						Debug.setup.println(
								"Resurrecting the group ", groupId, 
								" called '", groupNew, "', ",
								(gproj == null ? "at the server level " : "in the project " + gproj.getName()));
						// Reached only when groupId is neither "*" nor a known group, and it is
						// assumed to start with GROUP_ID_PREFIX; a shorter id throws
						// StringIndexOutOfBoundsException here.
						String useGroupId = groupId.substring(GROUP_ID_PREFIX.length());
						group = GroupProperty.createInstance(useGroupId, groupNew, property.getProject());
					}
					groups.add(group);
				}
			} else if (groupDelete.equals(groupId)) {
				// The "__invited" group can never be removed, even though the delete field names
				// it.
				if ("__invited".equals(group.getRawName())) {
					throw new IllegalArgumentException("You can't delete this group.");
				}
				groups.remove(group);
				group = null;
			} else {
				// This is my edit - make it a separate instance so we don't overwrite other stuff
				int i = groups.indexOf(group);
				// The shared instance from property is replaced in the local list by a copy, so
				// edits reach only the saved map and not the property's own group objects.
				group = group.copy();
				groups.set(i, group);
				
				groupNew = Transformer.inputTextOnlySetting().transform(groupNew).trim();
				if (groupNew.isEmpty() == false) {
					// Make sure the group name is not reserved; reserved names are silently ignored
					// Unlike creation, a reserved name here is dropped without an error and the
					// group keeps its old name; the "__invited" group itself is never renamed.
					if (!"__invited".equals(group.getRawName()) 
						&& !isReservedGroupName(groupNew)) {
						group.setName(groupNew);
					}
				}
			}

			if (group != null) {
				// We're editing members
				Set<String> members = new LinkedHashSet<>();
				// The escaped list is tried first; only when it is absent is the plain field read
				// as a single member. If neither is present, the members are set to an empty set,
				// clearing the group.
				if (!SimpleProperties.loadList(formParameters, PROP_MEMBERS + "__escaped", members, 3)) {
					// Try the normal (and unescaped) version
					String singleMember = SimpleProperties.loadString(formParameters, PROP_MEMBERS, null); 
					if (singleMember != null) {
						members.add(singleMember);
					}
				}
				group.setMembers(members);
			}
		}

		// Put it all back together
		SimpleProperties.saveMap(namespace, "data", GroupsProperty.groups2map(groups), false);
	}
	
	/**
	 * Renders the group editor template.
	 */
	@Override
	public void renderFormComponent(Scope scope, PrintWriter out, GetProperty namespace) throws IOException {
		Context context = scope.getContext();
		ArrayList<GroupProperty> groups = new ArrayList<>(property.getGroups());

		// The group ID *might* not be valid - the default might not be
		// there next time.
		String groupid = SimpleProperties.loadString(context.getUrl(), namespace.fullyQualify(PROP_GROUPS), null);
		String groupRawName = null;
		GroupProperty group = null;
		
		boolean selectFirst = false;
		
		if (groupid == null) {
			selectFirst = true;
		} else if (groupid.equals("*")) {
			// We're fiddling with a new one
			String groupnew = SimpleProperties.loadString(context.getUrl(), namespace.fullyQualify(PROP_NEW), null);
			group = property.getGroupByName(groupnew);
			if (group == null) {
				selectFirst = true;
			} else {
				// A "*" request found by name is shown under the group's real encoding, so the
				// page marks that group as current.
				groupid = group.getPrincipal().getEncoding();
				groupRawName = group.getRawName();
			}
		} else {
			group = property.getGroup(groupid);
			if (group == null) {
				selectFirst = true;
			} else {
				groupRawName = group.getRawName();
			}
		}

		if (selectFirst) {
			// We need to know what is actually selected.
			List<GroupProperty> g = property.getGroups();
			if (CollectionsUtil.isNullOrEmpty(g)) {
				group = null;
				groupid = null;
			} else {
				// With no groups at all, curgroup and curgrouprawname become empty strings and
				// members stays null.
				group = g.getFirst();
				groupid = group.getPrincipal().getEncoding();
				groupRawName = group.getRawName();
			}
		}

		SdlFactory sdl = context.getSdlFactory();
		CompiledTemplate template = sdl.createTemplate(GROUP_EDITOR_SDL_TEMPLATE_SPEC);
		Tag root = template.getRootBlock(sdl);
		
		scope = scope.create(root);

		// send each group's encoding and local name
		int sz = groups.size();
		String[][] groupsdata = new String[sz][];
		for (int i = 0; i < sz; i++) {
			GroupProperty g = groups.get(i);
			groupsdata[i] = new String[] { g.getPrincipal().getEncoding(), g.getLocalName() };
		}
		
		/*
		 * Now we need to calculate the members.  They are many, so we need
		 * an easy way to pass them.
		 */
		String[][] members = null;
		if (group != null) {
			LiveGroupDefinition liveGroup = group.toLiveGroup();
			if (liveGroup == null) {
				// A group without a live definition is still rendered, with null members, after
				// logging a warning.
				Debug.logWarning(Debug.setup, new NullPointerException("live group definition"), "Failed to load definition for group " + group);
			} else {
				Set<Principal> memberPrincipals = liveGroup.getMembers();
				sz = memberPrincipals.size();
				members = new String[sz][];
				
				int i = 0;
				for (Principal p : memberPrincipals) {
					members[i] = p.toArray(context);
					++i;
				}
			}
		}

		scope.setVariable("groups", groupsdata);
		scope.setVariable("curgroup", StringUtils.defaultString(groupid));
		/*
		 * We need to know our group's raw name so we can lock-down the private
		 * group.
		 */
		scope.setVariable("curgrouprawname", StringUtils.defaultString(groupRawName));
		scope.setVariable("members", members);
		// The template receives "t" or "f", not a boolean.
		scope.setVariable("showProjectSelector", (property.getShowProjectSelector() ? "t" : "f"));
		
		root.eval(scope, out);
	}
}
