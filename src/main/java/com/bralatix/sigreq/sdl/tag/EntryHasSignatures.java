/*
 * Boolean tag that is true when the scoped entry has signed signature requirements, as reported by
 * SignatureRequirementUtil for the scope's context.
 */
package com.bralatix.sigreq.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sigreq.SignatureRequirementUtil;

public final class EntryHasSignatures extends BooleanTag {

	public EntryHasSignatures(Configuration config) {
		super(config);
	}

	public final boolean isTrue(Scope scope) {
		Entry entry = scope.getCurrentEntry();
		// With no scoped entry the tag logs a missing-Entry warning and evaluates false rather
		// than failing.
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return false;
		}
		return SignatureRequirementUtil.hasSignedSignatureRequirements(scope.getContext(), entry);
	}

}
