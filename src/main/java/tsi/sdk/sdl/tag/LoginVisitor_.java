/*
 * Tag condition deciding whether visitor login is offered: license and server setting must both
 * allow visitors, the request's auth provider must accept a visitor, and the visitor user must
 * hold login permission.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.LoginVisitor;

import core.traction.Engine;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;

public final class LoginVisitor_ extends LoginVisitor {

	public LoginVisitor_(Configuration config) {
		super(config);
	}

	@Override
    public final boolean isTrue(final Scope scope) {
		final TsiServletRequest req = ((Context_)scope.getContext()).req;
		if (ServerAdmin.getLicenseInfo().allowVisitor() && ServerAdmin.getServerDataInterpreter().getAllowVisitorLogin()) {
			final AuthProvider ap = req.getAuthProvider();
			// A missing auth provider counts as refusal.
			if (ap == null || !ap.allowVisitor(req)) {
				return false;
			} else {
				// Checked against the engine's visitor user, not the current user.
				return scope.getContext().getSecurityManager(Engine.atoms.getVisitorUser()).checkPermissionQ(Permission.LOGIN);
			}
		} else {
			return false;
		}
	}
	
}
