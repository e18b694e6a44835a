/*
 * Fills the admin dialog scope with the groups available for ACL editing. If "projectgroups" names
 * a valid project, that project's groups come first. The server-wide groups always follow. Each
 * group's principal is stored as the array produced by toArray.
 */
package tsi.sdk.view.acl;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.util.ArrayList;

import tsi.sdk.admin.AdminContext_;
import tsi.sdk.props.GroupProperty;
import tsi.sdk.view.AdminDialog;
import tsi.sdk.view.AdminView;

public class AclGroup extends AdminDialog {

	protected AdminView.AdminType getAdminType() {
		return AdminView.AdminType.SERVER_OR_ANY_PROJECT;
	}

	/**
	 * @see tsi.sdk.view.AdminDialog#modifyScopeOther(com.bralatix.sdk.sdl.Scope)
	 */
	protected void modifyScopeOther(Scope scope) {
		super.modifyScopeOther(scope);
		ArrayList<String[]> groups;
		groups = new ArrayList<>();
		AdminContext_ ac = new AdminContext_();
		// Add the groups of the project named by the 'projectgroups' parameter, if any,
		// followed by the server-wide groups.
		String projectgroups = SimpleProperties.loadString(context.getUrl(), "projectgroups", null);
		if (projectgroups != null) {
			Project_ p = Engine.atoms.getProject(projectgroups);
			// A name that gives an invalid project adds no project groups, but the name is still
			// placed in the scope below.
			if (p.isValid()) {
				for (GroupProperty group : ac.getProjectGroups(p)) {
					Principal principal = group.getPrincipal();
					groups.add(principal.toArray(context));
				}
			}
		}
		// Set even when the parameter is absent, in which case the template sees null.
		scope.setVariable("project", projectgroups);

		// Add server-wide groups
		for (GroupProperty group : ac.getServerGroups()) {
			Principal principal = group.getPrincipal();
			groups.add(principal.toArray(context));
		}

		// One combined list: project groups, if any, come before server groups.
		scope.setVariable("tractiongroups", groups);
	}

}
