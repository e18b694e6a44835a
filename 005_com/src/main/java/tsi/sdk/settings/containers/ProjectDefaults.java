/*
 * Exposes the journal's project defaults as a project-type settings container. Its store is
 * fetched only when a current journal exists and the caller passes the server admin check.
 * notifyApplyChanges adds no work after changes are applied.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingType;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;

/**
 * A settings container that applies settings to the journal
 * project defaults.
 */
public class ProjectDefaults extends SettingContainer {

	public ProjectDefaults() {
		super();
	}

	@Override
	public SettingType getDefaultSettingType() {
		return SettingType.PROJECT;
	}

	@Override
	public PropStore getPropertyStore() throws AuthenticationException {
		// With no current journal there are no defaults to load, so access fails with
		// IllegalStateException before the admin check.
		if (!ServerAdmin.hasCurrentJournal()) {
			throw new IllegalStateException();
		}
		context.getSecurityManager().checkServerAdminX();
		return MasterPropStore.getProjectDefaultsReadWrite(ServerAdmin.getJournalInfo().getJournalData(),
				((Context_)context).getUserContext());
	}

	@Override
	public void notifyApplyChanges(GetProperty result) {
	}
}
