package core.traction.sdk.view.tag.login;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import core.traction.Engine;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;

/**
 * <p>
 * Determine whether we are allowed to do a visitor login based on license and configuration.
 * </p>
 *
 */
public final class LoginVisitor extends BooleanTag {

    @Override
    public final boolean isTrue(Scope _scope) {
        // The cast assumes the context is the server implementation, which exposes the servlet
        // request.
        TsiServletRequest req = ((Context_) _scope.getContext()).req;
        // Both the license and the server setting must allow visitors before the auth provider is
        // asked.
        if (ServerAdmin.getLicenseInfo().allowVisitor()
                && ServerAdmin.getServerDataInterpreter().getAllowVisitorLogin()) {

            // the request's auth provider must allow visitors
            AuthProvider ap = req.getAuthProvider();
            if (ap != null && ap.allowVisitor(req)) {
                // The final check runs against the visitor user, not the current user.
                return _scope.getContext().getSecurityManager(Engine.atoms.getVisitorUser()).checkPermissionQ(Permission.LOGIN);
            }

        }
        return false;
    }

}
