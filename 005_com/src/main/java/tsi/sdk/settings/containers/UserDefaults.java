/*
 * Edits the user defaults stored in the current journal's data. The store is handed out only when
 * a journal is current and the caller is a server administrator, and applying changes needs no
 * extra step.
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

@SuppressWarnings({"rawtypes","javadoc"})
public class UserDefaults
	extends SettingContainer
{
	@Override
	public SettingType getDefaultSettingType()
	{
		return SettingType.USER;
	}

	@Override
	public PropStore getPropertyStore()
		throws AuthenticationException
	{
		// Security check
		if (!ServerAdmin.hasCurrentJournal())
		{
			// Without a current journal this fails before any admin check runs.
			throw new IllegalStateException();
		}
		context.getSecurityManager().checkServerAdminX();
		return MasterPropStore.getUserDefaultsReadWrite(ServerAdmin.getJournalInfo().getJournalData(),
			((Context_)context).getUserContext());
	}

	@Override
	public void notifyApplyChanges(GetProperty result)
	{
	}
}
