/*
 * A boolean template tag reporting whether server restart is enabled, with a per-context property
 * that can force it false.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import tsi.admin.ServerAdmin;

public final class ServerRestartEnabled extends BooleanTag {

	public ServerRestartEnabled(Configuration config) {
		super(config);
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public final boolean isTrue(Scope scope) {
		final Context context = scope.getContext();
		// The testnorestart property, loaded from the context's URL and defaulting to false, takes
		// precedence: when true, the server's own setting is not consulted.
		if (SimpleProperties.loadBoolean(context.getUrl(), "testnorestart", false)) {
			return (false);
		} else {
			return (ServerAdmin.getServerDataInterpreter().getEnableRestart());
		}
	}
}
