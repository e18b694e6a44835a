/*
 * Configured-element tag that resolves one signature requirement type, by the value of its name
 * attribute, through SignatureRequirementUtil.
 */
package com.bralatix.sigreq.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.config.tag.ConfiguredElementTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sigreq.SignatureRequirementType;
import com.bralatix.sigreq.SignatureRequirementUtil;

public final class SignatureRequirementTypeTag extends ConfiguredElementTag<SignatureRequirementType> {

	public SignatureRequirementTypeTag(Configuration config) {
		super(config);
	}

	protected final SignatureRequirementType getConfiguredElement(Scope scope, String requestedElementName) {
		// The requestedElementName argument is ignored; a missing name attribute passes its null
		// default to getType.
		return SignatureRequirementUtil.getType(getAttributeValue("name", scope, null));
	}

	/**
	 * Left empty, so resolving a type adds nothing to the scope.
	 */
	protected final void modifyScope(Scope scope, SignatureRequirementType element) {
	}

}
