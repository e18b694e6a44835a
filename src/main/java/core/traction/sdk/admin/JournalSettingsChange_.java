/*
 * Represents a settings change for a journal. getInstance pairs the journal's pending prop changes
 * with a store of journal defaults located from them, and both go to the shared named-atom base
 * class. Permission checks require a server admin.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.admin.JournalSettingsChange;
import com.bralatix.sdk.props.PropStore;

import tsi.sdk.Context_;
import tsi.sdk.props.JournalPropChanges;
import tsi.sdk.props.MasterPropStore;

public class JournalSettingsChange_ extends NamedAtomSettingsChange<JournalPropChanges> implements JournalSettingsChange {
	
	public static final JournalSettingsChange_ getInstance(Context_ ctx, JournalPropChanges journalPropStore) {
		return new JournalSettingsChange_(ctx, journalPropStore, MasterPropStore.getLocatorForJournalDefaults(journalPropStore));
	}
	
	private JournalSettingsChange_(Context_ ctx, JournalPropChanges journalPropStore, PropStore propStoreWithDefaults) {
		super(ctx, journalPropStore, propStoreWithDefaults);
	}
	 
	@Override
	protected final void checkPermissionsX() throws AuthenticationException {
		ctx.getSecurityManager().checkServerAdminX();
	}
}
