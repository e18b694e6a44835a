/*
 * Gives tags the current journal's properties in two forms: getConfig returns a read view that
 * includes defaults, and getPropertyStore returns a read-write store, but only after a
 * server-admin check. Both return null when no journal is current.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.ConfigProvider;
import com.bralatix.sdk.sdl.tag.PropStoreProvider;

import tsi.admin.ServerAdmin;

/** A generic configuration provider for journal configuration */
public class JournalConfigProvider implements ConfigProvider, PropStoreProvider {

	@Override
	public final GetProperty getConfig(Tag tag, Scope scope) {
		return getJournalProps(scope, false);
	}

	@Override
	public final PropStore getPropertyStore(Tag tag, Scope scope) throws AuthenticationException {
		// The permission check runs before any store is fetched, so if it throws, the declared
		// AuthenticationException propagates and no writable store is created.
		scope.getContext().getSecurityManager().checkServerAdminX();
		return getJournalProps(scope, true);
	}

	private final PropStore getJournalProps(Scope scope, boolean saveOnCommit) {
		// Both paths return null when no journal is current.
		if (!ServerAdmin.hasCurrentJournal()) return null;
		if (saveOnCommit) {
			// The writable store is obtained with the request's context, unlike the read-only
			// view.
			return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropStoreForReadWrite(scope.getContext());
		}
		return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults();
	}
}
