/*
 * Boolean tag that is true exactly when AuditUtil.processHasActivity reports activity for the
 * scope's current entry; the whole decision is made by that call.
 */
package com.bralatix.tom.sdl.tag;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class ProcessHasAuditActivity extends BooleanTag {
	public ProcessHasAuditActivity(Configuration config) {
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		return AuditUtil.processHasActivity(scope.getCurrentEntry());
	}
}
