/*
 * A button whose scope setup succeeds only when the base button setup succeeds and the server
 * license allows feeds.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Button;

import tsi.admin.ServerAdmin;

public class FeedManagerDialogLaunchButton extends Button {

	public FeedManagerDialogLaunchButton(Configuration config) {
		super(config);
	}
	

	@Override
	public boolean modifyScope(Scope scope) {
		if (!super.modifyScope(scope)) {
			return false;
		}
		// The license is checked after the base setup, so the base setup has already run even when
		// feeds are not licensed.
		if (!ServerAdmin.getLicenseInfo().allowFeeds()) {
			return false;
		}
		return true;
	}

}
