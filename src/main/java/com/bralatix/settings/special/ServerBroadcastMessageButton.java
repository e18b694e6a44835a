/*
 * Button setting for broadcasting messages to other server managers, limited to server
 * administrators. modifyScope returns false for anyone else. When the server does not support
 * WebSockets, it returns true but flags the control as disabled and gives a reason.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Button;

/**
 * Button to function as a control for broadcasting messages to other
 * managers of the server.
 */
public final class ServerBroadcastMessageButton extends Button {

	public ServerBroadcastMessageButton(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean modifyScope (final Scope scope) {
		final boolean basic = super.modifyScope(scope);

		if (!basic) return false;

		final Context context = scope.getContext();

		// Non-administrators get false, the same result as a failed base call, and no disabled
		// flags are set.
		if (!context.getSecurityManager().checkServerAdminQ()) return false;

		// The method still returns true, so the button is kept but flagged disabled, with the
		// reason text in the scope.
		if (!context.getServer().getSettings().supportsWebSockets()) {
			scope.putBooleanProperty("admin.control.disabled", true);
			scope.putProperty       ("admin.control.disabled.reason",
				"Websockets, which are required for this feature, have been disabled.");
		}

		return true;
	}
}
