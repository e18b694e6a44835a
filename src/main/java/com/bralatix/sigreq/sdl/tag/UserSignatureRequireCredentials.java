/*
 * Boolean tag that is true when SignatureRequirementUtil reports that signing in the current
 * context requires user credentials; it needs no scoped entry.
 */
package com.bralatix.sigreq.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sigreq.SignatureRequirementUtil;

public final class UserSignatureRequireCredentials extends BooleanTag {

	public UserSignatureRequireCredentials(Configuration config) {
		super(config);
	}

	public final boolean isTrue(Scope scope) {
		return SignatureRequirementUtil.signatureRequiresUserCredentials(scope.getContext());
	}

}
