package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Auto-generated: Test Label has label name icon
 * 
 * True if the labelname has a label name icon
 * 
 * @see Label_LabelName_canuse
 * @see Label_LabelName_Uuid
 * @see Label_LabelName_Url
 * @see Label_Name
 */
public final class Label_LabelName_icon extends BooleanTag {

	public Label_LabelName_icon(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Looks up the labelname icon through the current journal request. If the lookup throws, the
	 * default handling turns it into false.
	 */
	public final boolean isTrue(Scope scope) {

		return isTrueWithDefaultErrorHandling(scope, () -> 

			scope.getCurrentLabel().getLabelName().hasIcon(scope.getCurrentJournalRequest())

		, false);

	}

}
