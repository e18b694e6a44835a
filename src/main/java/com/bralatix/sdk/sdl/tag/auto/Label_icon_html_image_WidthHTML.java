package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Label Icon WidthHTML
 * 
 * Get Label Icon WidthHTML
 * 
 * @see Label_icon_html_image_AltText
 * @see Image_icon_html_image_Height
 * @see Image_icon_html_image_Width
 * @see Image_icon_html_image_Title
 * @see Label_icon_html_image
 */
public final class Label_icon_html_image_WidthHTML extends Tag {

	public Label_icon_html_image_WidthHTML(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Writes the width text meant for HTML output. If the label has no icon, the chained call
	 * fails, and the default error handling takes over.
	 */
	public final void eval(Scope scope, PrintWriter response) {

		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			scope.getCurrentLabel().getIcon(scope.getCurrentJournalRequest()).getWidthHTML()
			);

	}

}
