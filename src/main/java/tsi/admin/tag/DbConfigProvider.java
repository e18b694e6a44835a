package tsi.admin.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import tsi.admin.ServerAdmin;

/**
	 * Provides configuration for the current journal instance.
	 *
	 */
public final class DbConfigProvider implements ConfigProvider {

		/**
	 * Gets the configuration for the current journal.
	 * 
	 * @param tag ignored
	 * @param scope ignored
	 * 
	 * @return configuration or null if the request is not on a journal
	 */
		@Override public final GetProperty getConfig(Tag tag, Scope scope) {
			// Without a current journal there are no journal properties to return, so callers get
			// null.
			if (!ServerAdmin.hasCurrentJournal()) {
				return null;
			}
			// Includes defaults, so unset journal properties still resolve.
			return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults();
		}

}
