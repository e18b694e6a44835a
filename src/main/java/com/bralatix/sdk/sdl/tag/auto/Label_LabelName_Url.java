package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Label Name Url
 * 
 * Get LabelName URL
 * 
 * @see Label_LabelName_canuse
 * @see Label_LabelName_Uuid
 * @see Label_Name
 * @see Label_LabelName_icon
 */
public final class Label_LabelName_Url extends Tag {

	public Label_LabelName_Url(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Passes the "status" attribute through to getUrl, with null when the tag omits it. Only
	 * non-empty results are written, and errors go through the default handling in Tag.
	 */
	public final void eval(Scope scope, PrintWriter response) {

		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			scope.getCurrentLabel().getLabelName()
				.getUrl(scope.getCurrentUrlGenerator(), 
				getAttributeValue("status", scope, null)
			));

	}

}
