package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Name Removed UrlName
 * 
 * The first URL that was removed
 * 
 * @see Label_Name
 * @see Label_LabelName_labelname_url_added
 * @see Label_LabelName_labelname_url_addedstillpresent
 * @see Label_LabelName_labelname_url_current
 * @see Label_LabelName_labelname_url_removedstillgone
 */
public final class Label_LabelName_labelname_url_removed extends Tag {

	public Label_LabelName_labelname_url_removed(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Writes the first URL that was removed, built by the current URL generator. If there is none,
	 * nothing is written, because only non-empty values are output.
	 */
	public final void eval(Scope scope, PrintWriter response) {

		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			scope.getCurrentLabel().getLabelName().getRemovedUrl(scope.getCurrentUrlGenerator())
			);

	}

}
