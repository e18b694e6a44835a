/*
 * Button that renders only when the base button does and the user is a server administrator. If
 * the server settings do not support web sockets, the button still renders but is marked disabled,
 * with the reason put in the scope.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Button;

public final class ServerBroadcastMessageButton extends Button {
	@Override
	public final boolean modifyScope(Scope scope) {
		final boolean basic = super.modifyScope(scope);
		if (!basic)
			return false;
		final Context context = scope.getContext();
		if (!context.getSecurityManager().checkServerAdminQ())
			return false;
		if (!context.getServer().getSettings().supportsWebSockets()) {
			scope.putBooleanProperty("admin.control.disabled", true);
			scope.putProperty("admin.control.disabled.reason",
					"Websockets, which are required for this feature, have been disabled.");
		}
		return true;
	}
}
