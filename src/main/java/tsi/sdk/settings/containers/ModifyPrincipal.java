/*
 * Lets a server admin change one user's principal and then carries the change over to groups and
 * ACLs. The constructor requires a target user and records that user's principal before any
 * change. getPropertyStore defaults the "principal" property to the current encoding. After the
 * inherited apply, the user is reloaded and PrincipalUtil moves group memberships and ACLs from
 * the old principal to the new one.
 */
package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import tsi.auth.AuthProvider;
import tsi.sdk.admin.principal.PrincipalUtil;

public class ModifyPrincipal extends UserSettings {

  /**
   * Captured in the constructor before any change, so it is the principal to migrate from.
   */
  private final Principal original;

  public ModifyPrincipal(Context context, Configuration config) {
    super(context, config);
    if (targetUser == null)
      throw new MessageException(
          "Sorry, but there is no user associated with the security principal " + context.getUrl().getParameter("principal"));
    this.original = targetUser.getPrincipalImpl();
  }

  public UserDirectory getUserDirectory() {
    return AuthProvider.getCurrentUserDirectory();
  }

  @Override
  public PropStore getPropertyStore() throws AuthenticationException {
    context.getSecurityManager().checkServerAdminX();

    // An unresolved principal stops the request before the store is built.
    Principal userPrincipal = targetUser.getPrincipalImpl();
    if (userPrincipal == null)
      throw new MessageException(
          "Failed to resolve a principal for " + targetUser + ". This usually means that the user is invalid.");

    PropStore ret = super.getPropertyStore();
    // Added as defaults, so "principal" shows the current encoding only when the store has no
    // value of its own.
    if (targetUser != null)
      ret = ret.withDefaults(SimpleProperties.asGetProperty(ImmutableMap.of("principal", userPrincipal.getEncoding()), "principal encoding for " + targetUser));

    return ret;
  }

  @Override
  public void notifyApplyChanges(GetProperty result) {
    super.notifyApplyChanges(result);

    // reload the user account
    targetUser = Engine.atoms.getUser(targetUser.getId());
    Principal updated = targetUser.getPrincipalImpl();

    Debug.err.println("Changing principal for user " + targetUser.getName());
    Debug.err.println(original + " -> " + updated);

    PrincipalUtil.updateGroupsAndAclsForNewPrincipal(context, original, updated, targetUser);

    Debug.err.println("Principal update complete.");
  }
}
