/*
 * Opens its body for a server admin only when the "config" attribute names a journal that passes
 * canFindAndUse. On success it stores the journal as "current.JournalInfo", where
 * JournalInfoProvider picks it up. On failure it publishes the exception message as "error" and
 * logs the stack trace.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.TestResult;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;

import tsi.admin.ServerAdmin;

public final class JournalInfoTag extends BooleanScopeTag {

	public JournalInfoTag(Configuration config) {
		super(config);
	}

	public static final String ATTR_CONFIG_NAME = "config";

	@Override
	public final boolean isTrue(Scope scope) {
		if (!scope.getContext().getSecurityManager().checkServerAdminQ()) return false;

		String configName = getAttributeValue(ATTR_CONFIG_NAME, scope, null);
		// Without the attribute the tag is simply false and sets no variables.
		if (configName == null) return false;

		JournalInfo<?> ji = ServerAdmin.getDbList().getJournalInfoByConfigurationName(configName);
		if (ji == null) return false;

		TestResult result = ji.canFindAndUse();
		if (!result.succeeded) {
			// Publishing the message lets the page show why the journal could not be used.
			// "current.JournalInfo" is not set in this case.
			scope.setVariable("error", result.exception.getMessage());
			result.exception.printStackTrace(Debug.sdltag);
			return false;
		}

		scope.setVariable("current.JournalInfo", ji);
		return true;
	}
}
