/*
 * Asks the web server's session admin operations to invalidate all sessions when this listener's
 * init event fires, but only when the boolean property "first" loads as true; failures are logged.
 */
package com.bralatix.clearsessionsonstartup.view.listener;

import com.bralatix.sdk.event.InitEvent;
import com.bralatix.sdk.event.SimpleEventListener;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.server.WebServer;

import java.io.IOException;

public final class ClearSessionsOnStartup extends SimpleEventListener {

	private static final void clearAllSessions() throws IOException {
		WebServer.getInstance().getSessionAdminOperations().invalidateAllSessions();
	}

	public ClearSessionsOnStartup(final ViewAssembly context) {
		super(context);
	}

	@Override
	public final void init(final InitEvent evt) {
		// The flag is loaded against the context's URL with false passed as the default.
		if (SimpleProperties.loadBoolean(super.context.getUrl(), "first", false)) {
			try {
				clearAllSessions();
			} catch (Exception e) {
				Debug.logError(e, "Failed to clear session store");
			}
		}
	}
}
