/*
 * Prepares the scope for adding users in ACL dialogs. It always sets whether visitor login is
 * allowed. The full user list, plus a map of active users, is added only when the total user count
 * is under a configured limit.
 */
package tsi.sdk.view.acl;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tsi.admin.ServerAdmin;
import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;
import tsi.sdk.view.AdminDialog;
import tsi.sdk.view.AdminView;

public class AclUser extends AdminDialog {

	/**
	 * @see tsi.sdk.view.AdminDialog#getAdminType()
	 */
	protected AdminView.AdminType getAdminType() {
		return AdminView.AdminType.SERVER_OR_ANY_PROJECT;
	}

	/**
	 * @see tsi.sdk.view.AdminDialog#modifyScopeOther(com.bralatix.sdk.sdl.Scope)
	 */
	protected void modifyScopeOther(Scope scope) {
		super.modifyScopeOther(scope);
		TsiServletRequest req = ((Context_) scope.getContext()).req;
		// Stored as the string "true" or "false".
		scope.setVariable("allowvisitor", String.valueOf(ServerAdmin.getAllowVisitorLogin(req)));

		List<? extends User_> allUsers = Engine.atoms.getUsers();
		// The limit comes from the server properties and defaults to 2500. Any negative value
		// removes the limit by mapping it to Integer.MAX_VALUE.
		int maxKnownUsers = SimpleProperties.loadInt(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "max_known_users_in_add_user", 2500);
		if (maxKnownUsers < 0)
			maxKnownUsers = Integer.MAX_VALUE;

		Map<String, String> activeusers = new HashMap<>();

		// Only pass in the user list if it's below the 'max known count' threshold
		if (allUsers.size() < maxKnownUsers) {
			List<String[]> allusers = new ArrayList<>();
			for (final User_ user : allUsers) {
				Principal p = user.getPrincipalImpl();
				allusers.add(p.toArray(context));
				if (user.isActive())
					activeusers.put(p.getEncoding(), "t");
			}
			scope.setVariable("allusers", allusers);
			scope.setVariable("activeusers", activeusers);
		}
	}
}
