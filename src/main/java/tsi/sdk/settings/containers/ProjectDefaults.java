/*
 * Edits the project-default settings of the journal currently selected in server admin.
 * getPropertyStore requires a current journal and server admin rights, then returns the master
 * read-write store for project defaults together with the user context. Settings default to the
 * project setting type, and applying changes needs no further step.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingType;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;

public class ProjectDefaults extends SettingContainer {

  public ProjectDefaults(Context context, Configuration config) {
    super(context, config);
  }

  /**
   * @see com.bralatix.sdk.settings.SettingContainer#getDefaultSettingType()
   */
  @Override
  public SettingType getDefaultSettingType() {
    return getSettingFactory().getProjectSettingType();
  }

  /**
   * @see com.bralatix.sdk.settings.SettingContainer#getPropertyStore()
   */
  @Override
  public PropStore getPropertyStore() throws AuthenticationException {
    // With no current journal this throws before the admin check runs.
    if (!ServerAdmin.hasCurrentJournal())
      throw new IllegalStateException();
    context.getSecurityManager().checkServerAdminX();
    // The cast requires the context to be a Context_, which supplies the user context passed along
    // with the journal data.
    return MasterPropStore.getProjectDefaultsReadWrite(ServerAdmin.getJournalInfo().getJournalData(),
        ((Context_) context).getUserContext());
  }

  /**
   * @see com.bralatix.sdk.settings.SettingContainer#notifyApplyChanges(com.bralatix.sdk.props.GetProperty)
   */
  @Override
  public void notifyApplyChanges(GetProperty result) {
    // nothing to do
  }
}
