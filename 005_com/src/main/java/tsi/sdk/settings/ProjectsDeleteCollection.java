package tsi.sdk.settings;

import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.SettingContainer;

import core.traction.Engine;

/**
 * Checks if the backing <code>Journal</code> supports project
 *  deletion.  If not, deletion shouldn't be allowed.
 */
public final class ProjectsDeleteCollection extends AdminObjectCollection
{
	@Override
	public boolean isAllowed( SettingContainer container )
	{
		// Deletion needs the base permission and a journal that supports project delete.
		return
			super.isAllowed( container )
			&& Engine.admin.getJournalManager().supportsProjectDelete();
	}
}
