/*
 * Principals tag that yields the supervisor principals of the entry in the scope argument, as
 * returned by SignatureRequirementUtil; the currentScope argument is not used.
 */
package com.bralatix.sigreq.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.tag.PrincipalsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sigreq.SignatureRequirementUtil;

public final class SignatureRequirementSupervisorPrincipals extends PrincipalsTag {

	public SignatureRequirementSupervisorPrincipals(Configuration config) {
		super(config);
	}

	protected final Iterable<? extends Principal> getValues(Scope scope, Scope currentScope) {
		return SignatureRequirementUtil.getSupervisorPrincipals(scope.getCurrentEntry());
	}

}
