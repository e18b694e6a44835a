package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Name Removed But Still Gone UrlName
 * 
 * Get the first removed URL that is still gone
 * 
 * @see Label_Name
 * @see Label_LabelName_labelname_url_added
 * @see Label_LabelName_labelname_url_addedstillpresent
 * @see Label_LabelName_labelname_url_current
 * @see Label_LabelName_labelname_url_removed
 */
public final class Label_LabelName_labelname_url_removedstillgone extends Tag {

	public Label_LabelName_labelname_url_removedstillgone(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Writes the first removed URL that is still gone, built by the current URL generator. If
	 * there is none, nothing is written.
	 */
	public final void eval(Scope scope, PrintWriter response) {

		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			scope.getCurrentLabel().getLabelName().getRemovedStillGoneUrl(scope.getCurrentUrlGenerator())
			);

	}

}
