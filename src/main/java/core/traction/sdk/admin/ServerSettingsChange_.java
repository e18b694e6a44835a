/*
 * Holds pending server-wide property changes gated by server-admin rights, and records a version
 * bump in the special changes on request. General settings handling comes from
 * NamedAtomSettingsChange.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.admin.ServerSettingsChange;
import com.bralatix.sdk.props.PropStore;

import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;
import tsi.sdk.props.ServerPropChanges;

public final class ServerSettingsChange_ 
  extends NamedAtomSettingsChange<ServerPropChanges>
  implements ServerSettingsChange {
  
  public static final ServerSettingsChange_ getInstance(
      final Context_ ctx,
      final ServerPropChanges serverPropStore) {
    
    // the defaults locator is expected to point at the same property store as the changes
    return new ServerSettingsChange_(
        ctx, 
        serverPropStore, 
        MasterPropStore.getLocatorForServerDefaults(serverPropStore));
  }

  private ServerSettingsChange_(
      final Context_ ctx,
      final ServerPropChanges serverPropStore,
      final PropStore propStoreWithDefaults) {
    super(ctx, serverPropStore, propStoreWithDefaults);
  }

  @Override
  protected final void checkPermissionsX() throws AuthenticationException {
    // Project settings need admin rights on one project; these server settings need server-wide
    // admin rights.
    ctx.getSecurityManager().checkServerAdminX();
  }

  @Override
  public final void bumpVersion() {
    propStore.getSpecialChanges().bumpVersion();
  }

}
