package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Label Icon Title
 * 
 * Get Label Icon Title
 * 
 * @see Label_icon_html_image_DataUrl
 * @see Image_icon_html_image_Height
 * @see Image_icon_html_image_Width
 * @see Image_icon_html_image_Title
 * @see Label_icon_html_image
 */
public final class Label_icon_html_image_Title extends Tag {

	public Label_icon_html_image_Title(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Writes the icon title. Empty titles produce no output, and a failed icon lookup goes to the
	 * default error handling.
	 */
	public final void eval(Scope scope, PrintWriter response) {

		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			scope.getCurrentLabel().getIcon(scope.getCurrentJournalRequest()).getTitle()
			);

	}

}
