/*
 * Answers true only when the license and the server settings both allow visitor login, the
 * request's auth provider accepts a visitor for this request, and the visitor user holds the LOGIN
 * permission; any other case yields false.
 */
package core.traction.sdk.view.tag.login;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import core.traction.Engine;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;

/**
 * True if we have a visitor login properly configured.
 *
 */
public final class LoginVisitor extends BooleanTag {

  /**
   * Construct with the given configuration.
   * 
   * @param configuration
   */
  public LoginVisitor(Configuration configuration) {
    super(configuration);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    // The cast to Context_ exposes the raw servlet request, which is needed to reach its auth
    // provider.
    Context_ ctx = (Context_)scope.getContext();
    TsiServletRequest req = ctx.req;
    
    if (ServerAdmin.getLicenseInfo().allowVisitor() 
        && ServerAdmin.getServerDataInterpreter().getAllowVisitorLogin()) {

      AuthProvider ap = req.getAuthProvider();
      if (ap!=null && ap.allowVisitor(req)) {
        return scope.getContext().getSecurityManager(Engine.atoms.getVisitorUser())
            .checkPermissionQ(Permission.LOGIN);
      }
    }
    return false;
  }

}
