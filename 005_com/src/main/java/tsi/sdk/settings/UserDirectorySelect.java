/*
 * Select setting whose choices are the selectable user directories reported by
 * ConfigurationManager, handed to ConfiguredElementSelect as a fixed-size list view over the
 * returned array.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.settings.special.ConfiguredElementSelect;

import java.util.Arrays;
import java.util.List;

import tsi.config.ConfigurationManager;

public final class UserDirectorySelect
	extends ConfiguredElementSelect<UserDirectory>
{
	@Override
	protected final List<? extends UserDirectory> getElements(Context context)
	{
		return Arrays.asList(ConfigurationManager.getUserDirectories().getSelectableDirectories());
	}
}
