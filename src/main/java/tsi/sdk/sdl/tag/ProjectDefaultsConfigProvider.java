package tsi.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.ConfigProvider;
import com.bralatix.sdk.sdl.tag.PropStoreProvider;

import tsi.admin.ServerAdmin;
import tsi.sdk.props.MasterPropStore;

/**
 * Config Provider for the project default settings.
 * It returns a PropStoreProvider for project default settings.
 *
 */
public final class ProjectDefaultsConfigProvider
    implements ConfigProvider,
               PropStoreProvider
{

    /* no-arg constructor, no initialization needed */

    /**
     * Implement ConfigProvider.getConfig.  Return a GetProperty.
     */
    public final GetProperty getConfig(Tag container, Scope scope) {
        // Every call builds a fresh read-only view over the default project properties with
        // defaults filled in, so callers of getConfig can't write project defaults through it.
        return new ReadOnlyPropStore(MasterPropStore.getDefaultProjectDataInterpreter().getPropertiesWithDefaults());
    }

    /**
     * Implement PropStoreProvider.getPropertyStore.  Return a PropStore for the default project settings.
     */
    public final PropStore getPropertyStore(Tag container, Scope scope) throws AuthenticationException {
        // Project defaults belong to the journal currently selected in server administration; with
        // no current journal there is nothing to edit.
        if (ServerAdmin.hasCurrentJournal()) {
            // The server-admin check runs before the writable store is handed out, so a caller
            // without that right gets an AuthenticationException and never sees the store.
            scope.getContext().getSecurityManager().checkServerAdminX();
            return MasterPropStore.getProjectDefaultsReadWrite(ServerAdmin.getJournalInfo().getJournalData(),
                                                               ((tsi.sdk.Context_)scope.getContext()).getUserContext());
        }
        // Reached only when no current journal exists, so the writable path can't run without a
        // journal.
        throw new IllegalStateException();
    }

} /* end class ProjectDefaultsConfigProvider */
