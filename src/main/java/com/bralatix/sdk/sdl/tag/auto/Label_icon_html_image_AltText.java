package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Label Icon AltText
 * 
 * Get Label Icon AltText
 * 
 * @see Label_icon_html_image_DataUrl
 * @see Image_icon_html_image_Title
 * @see Image_icon_html_image_Height
 * @see Image_icon_html_image_Width
 * @see Label_icon_html_image
 */
public final class Label_icon_html_image_AltText extends Tag {

	public Label_icon_html_image_AltText(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter response) {

		// Writes the alt text of the label icon. If the label has no icon, the chained call fails,
		// and the default error handling takes over, so no alt text is written.
		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			scope.getCurrentLabel().getIcon(scope.getCurrentJournalRequest()).getAltText()
			);

	}

}
