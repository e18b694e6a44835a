/*
 * Boolean tag that is true only when the scoped entry is of the sigreq entry class and
 * SignatureRequirementUtil reports it as collecting signatures.
 */
package com.bralatix.sigreq.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sigreq.SignatureRequirementUtil;

public final class SignatureRequirementCollecting extends BooleanTag {

	public SignatureRequirementCollecting(Configuration config) {
		super(config);
	}

	public final boolean isTrue(Scope scope) {
		Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return false;
		}
		// An entry of any other class, compared by entry class name, logs a warning and evaluates
		// false instead of reaching the collecting check.
		if (!"sigreq".equals(entry.getEntryClass().getName())) {
			logWarning(scope, new IllegalArgumentException(entry + " not a signature requirement"), "This tag requires a currently scoped signature requirement entry");
			return false;
		}
		if (SignatureRequirementUtil.requirementIsCollectingSignatures(entry)) {
			return true;
		}
		return false;
	}

}
