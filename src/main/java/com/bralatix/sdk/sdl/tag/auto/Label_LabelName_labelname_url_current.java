package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Name Current UrlName
 * 
 * Get current URL
 * 
 * @see Label_Name
 * @see Label_LabelName_labelname_url_added
 * @see Label_LabelName_labelname_url_addedstillpresent
 * @see Label_LabelName_labelname_url_removed
 * @see Label_LabelName_labelname_url_removedstillgone
 */
public final class Label_LabelName_labelname_url_current extends Tag {

	public Label_LabelName_labelname_url_current(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Writes the current URL built by the scope's URL generator. An empty result or an error
	 * writes nothing beyond the default error handling.
	 */
	public final void eval(Scope scope, PrintWriter response) {

		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			scope.getCurrentLabel().getLabelName().getCurrentUrl(scope.getCurrentUrlGenerator())
			);

	}

}
