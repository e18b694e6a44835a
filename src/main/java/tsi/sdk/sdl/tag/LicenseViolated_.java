/*
 * True only when the server is in restricted read-only mode and reports a non-null reason; that
 * reason is stored in the scope variable "license.violated.reason" for other tags to display.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.LicenseViolated;

import tsi.admin.ServerAdmin;

public final class LicenseViolated_ extends LicenseViolated {

	public LicenseViolated_(Configuration config) {
		super(config);
	}
	@Override
	public final boolean isTrue(Scope scope) {
		String reason = null;
		if (ServerAdmin.isRestrictedReadOnly()) {
			reason = ServerAdmin.getRestrictedReadOnlyReason();
			scope.setVariable("license.violated.reason", reason);
		}
		return reason != null;
	}
}
