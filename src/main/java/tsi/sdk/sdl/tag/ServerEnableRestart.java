/*
 * A boolean template tag that is true whenever the server data interpreter reports restart as
 * enabled, read again on every evaluation.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import tsi.admin.ServerAdmin;

public final class ServerEnableRestart extends BooleanTag {

	public ServerEnableRestart(Configuration config) {
		super(config);
	}
	@Override
	public final boolean isTrue(Scope scope) {
		return (ServerAdmin.getServerDataInterpreter().getEnableRestart());
	}
}
