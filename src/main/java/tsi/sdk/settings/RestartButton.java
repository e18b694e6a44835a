/*
 * A button setting whose modifyScope fails unless the superclass succeeds and the server data
 * interpreter reports restart as enabled.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Button;

import tsi.admin.ServerAdmin;

public class RestartButton
		extends Button {

	public RestartButton(final Configuration config) {
		super(config);
	}

	@Override
	public boolean modifyScope(final Scope scope) {
		if (!super.modifyScope(scope)) return false;
		if (!ServerAdmin.getServerDataInterpreter().getEnableRestart()) return false;

		return true;
	}

}
