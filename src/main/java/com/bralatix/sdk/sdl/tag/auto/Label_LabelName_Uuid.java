package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Label Name UUID
 * 
 * Get Label Name UUID
 * 
 * @see Label_LabelName_canuse
 * @see Label_LabelName_Url
 * @see Label_Name
 * @see Label_LabelName_icon
 */
public final class Label_LabelName_Uuid extends Tag {

	public Label_LabelName_Uuid(Configuration configuration) {
		super(configuration);
	}


	/**
	 * String.valueOf turns the UUID into text before the non-empty check. A null UUID becomes the
	 * text "null" rather than being skipped.
	 */
	public final void eval(Scope scope, PrintWriter response) {

		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			String.valueOf(scope.getCurrentLabel().getLabelName()
				.getUuid())
			);

	}

}
