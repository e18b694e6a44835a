/*
 * Edits the default user settings of the server's current journal. A current journal and
 * server-admin rights are required each time the store is requested, and changes are written
 * through the store.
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

/** Simple SettingContainer for editing the default user settings of the current journal.
 **/
public class UserDefaults extends SettingContainer {
    
    public UserDefaults(final Context context, final Configuration config) {
        super(context, config);
    }
    
    @Override
    public SettingType getDefaultSettingType() {
        return getSettingFactory().getUserSettingType();
    }
    
    @Override
    public PropStore getPropertyStore() throws AuthenticationException {
        if (!ServerAdmin.hasCurrentJournal()) {
            // Without a current journal there are no journal defaults to open, so this throws
            // before the permission check.
            throw new IllegalStateException();
        }
        context.getSecurityManager().checkServerAdminX();
        return MasterPropStore.getUserDefaultsReadWrite(
                ServerAdmin.getJournalInfo().getJournalData(), ((Context_)context).getUserContext() );
    }
    
    @Override
    public void notifyApplyChanges(GetProperty result) { 
        // nothing to do
    }
}
