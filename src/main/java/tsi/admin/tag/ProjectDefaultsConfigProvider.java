/*
 * Exposes default project configuration. Reads come from the master store's default project
 * interpreter with defaults applied, and they have no checks. Writes need a current journal and a
 * server administrator, and go to a read-write store tied to that journal and the requesting user.
 */
package tsi.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.props.tag.PropStoreProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;

/**
 * Default Project configuration
 *
 */
public final class ProjectDefaultsConfigProvider implements ConfigProvider, PropStoreProvider {
    @Override public final GetProperty getConfig(Tag tag, Scope scope) {
        return MasterPropStore.getDefaultProjectDataInterpreter().getPropertiesWithDefaults();
    }

    @Override public final PropStore getPropertyStore(Tag tag, Scope scope) throws AuthenticationException {
        // This runs before the admin check, so a request without a journal fails with
        // IllegalStateException whatever the user's rights.
        if (!ServerAdmin.hasCurrentJournal()) {
            throw new IllegalStateException();
        }
        scope.getContext().getSecurityManager().checkServerAdminX();
        return MasterPropStore.getProjectDefaultsReadWrite(ServerAdmin.getJournalInfo().getJournalData(), ((Context_) scope.getContext()).getUserContext());
    }
}
