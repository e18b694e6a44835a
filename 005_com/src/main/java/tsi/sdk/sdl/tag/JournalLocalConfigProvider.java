/*
 * Returns the current journal's own properties without inherited defaults, and only to server
 * admins. It yields null otherwise, and getConfig just delegates to getConfig2.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.ConfigProvider2;

import tsi.admin.ServerAdmin;

/** Access to journal configuration, self (without inheritance) */
public final class JournalLocalConfigProvider
	implements ConfigProvider2 {

	@Override
	public final GetProperty getConfig(Tag tag, Scope scope) {
		return getConfig2(tag, scope);
	}

	@Override
	public final GetProperty2 getConfig2(Tag parentTag, Scope scope) {
		// The journal must be current before the permission is even checked; either failure gives
		// null instead of an exception.
		if (!ServerAdmin.hasCurrentJournal()) {
			return null;
		}
		if (!scope.getContext().getSecurityManager().checkServerAdminQ()) {
			return null;
		}
		return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesNoDefaults();
	}
}
