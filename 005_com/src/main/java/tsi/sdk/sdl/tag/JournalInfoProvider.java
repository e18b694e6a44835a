/*
 * Supplies journal properties. It prefers a JournalInfo that an enclosing JournalInfoTag stored in
 * the scope, and otherwise falls back to the server's current journal, which needs server-admin
 * rights unless AuthProvider.inJournalSetupHack is set.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.ConfigProvider;

import core.traction.journal.admin.JournalInfo;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;

/** This provides the current journal info */
public final class JournalInfoProvider implements ConfigProvider {

	@Override
	public final GetProperty getConfig(Tag tag, Scope scope) {
		/* Unfortunately this information is accessible by non ServerAdmin users */
		JournalInfo<?> ji = (JournalInfo<?>) scope.getVariable("current.JournalInfo");
		// The scope-provided journal is returned without any permission check here; JournalInfoTag
		// already required server admin before storing it.
		if(ji != null) return ji.getGetProperty2();
		// While inJournalSetupHack is true, the admin check is skipped entirely.
		if(!AuthProvider.inJournalSetupHack) {
			if(!scope.getContext().getSecurityManager().checkServerAdminQ()) return null;
		}
		return ServerAdmin.getDbList().getCurrent().getGetProperty2();
	}
}
