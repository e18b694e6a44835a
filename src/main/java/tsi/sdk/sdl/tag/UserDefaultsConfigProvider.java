/*
 * Gives tags the server-wide default user settings. Reads get a read-only view of the defaults
 * merged with their own defaults. The writable store needs a current journal and a server-admin
 * check, and is then built from that journal's data and the caller's user context.
 */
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

public final class UserDefaultsConfigProvider implements ConfigProvider, PropStoreProvider {
	@Override
	public final GetProperty getConfig(Tag tag, Scope scope) {
		return new ReadOnlyPropStore(MasterPropStore.getDefaultUserDataInterpreter().getPropertiesWithDefaults());
	}

	@Override
	public final PropStore getPropertyStore(Tag tag, Scope scope) throws AuthenticationException {
		// The journal check runs before the security check, so with no current journal even a
		// server admin gets an IllegalStateException.
		if(ServerAdmin.hasCurrentJournal() == false) {
			throw new IllegalStateException();//This level of access requires a current journal
		}
		scope.getContext().getSecurityManager().checkServerAdminX();
		return MasterPropStore.getUserDefaultsReadWrite(ServerAdmin.getJournalInfo().getJournalData(), ((tsi.sdk.Context_)scope.getContext()).getUserContext());
	}
}
