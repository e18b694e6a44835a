/*
 * Foreach tag over the signature requirement types from SignatureRequirementUtil.getAllTypes. It
 * publishes each item as the scope's current configured element for nested tags, and getSource can
 * be overridden to iterate another source.
 */
package com.bralatix.sigreq.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.config.tag.ConfiguredElementsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sigreq.SignatureRequirementType;
import com.bralatix.sigreq.SignatureRequirementUtil;

public class SignatureRequirementTypes extends SimpleAbstractForeach<SignatureRequirementType> {

	public SignatureRequirementTypes(Configuration config) {
		super(config);
	}

	public Iterable<SignatureRequirementType> getSource(Scope scope) {
		return SignatureRequirementUtil.getAllTypes();
	}

	protected void modifyScope(Scope scope, SignatureRequirementType cur, int idx) {
		ConfiguredElementsTag.setCurrentConfiguredElement(scope, cur);
	}

}
