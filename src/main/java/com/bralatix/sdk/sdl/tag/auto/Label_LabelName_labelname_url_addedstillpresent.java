package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Names Urls Added But Still Present UrlName
 * 
 * Get the first Url that was added and is still present
 * 
 * @see Label_Name
 * @see Label_LabelName_labelname_url_added
 * @see Label_LabelName_labelname_url_current
 * @see Label_LabelName_labelname_url_removed
 * @see Label_LabelName_labelname_url_removedstillgone
 */
public final class Label_LabelName_labelname_url_addedstillpresent extends Tag {

	public Label_LabelName_labelname_url_addedstillpresent(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Writes the first URL that was added and is still present, built by the current URL
	 * generator. If there is none, nothing is written.
	 */
	public final void eval(Scope scope, PrintWriter response) {

		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			scope.getCurrentLabel().getLabelName().getAddedStillPresentUrl(scope.getCurrentUrlGenerator())
			);

	}

}
