package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Auto-generated: Test LabelName CanUse
 * 
 * Test if the user can use this labelname
 * 
 * @see Label_LabelName_Uuid
 * @see Label_LabelName_Url
 * @see Label_Name
 * @see Label_LabelName_icon
 */
public final class Label_LabelName_canuse extends BooleanTag {

	public Label_LabelName_canuse(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Tests canUse against the scope's context, so the answer depends on who is asking. Any error
	 * during the check yields false.
	 */
	public final boolean isTrue(Scope scope) {

		return isTrueWithDefaultErrorHandling(scope, () -> 

			scope.getCurrentLabel().getLabelName().canUse(scope.getContext())

		, false);

	}

}
