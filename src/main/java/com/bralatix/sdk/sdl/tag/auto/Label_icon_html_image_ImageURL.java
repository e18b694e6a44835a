package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Label Icon ImageURL
 * 
 * Get Label Icon ImageURL, this Icon URL is for full remote icons
 * 
 * 
 * @see Label_icon_html_image_AltText
 * @see Image_icon_html_image_Height
 * @see Image_icon_html_image_Width
 * @see Image_icon_html_image_Title
 * @see Label_icon_html_image
 */
public final class Label_icon_html_image_ImageURL extends Tag {

	public Label_icon_html_image_ImageURL(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Writes the full remote URL of the icon, built by the current URL generator. This value is
	 * not the inline data URL.
	 */
	public final void eval(Scope scope, PrintWriter response) {

		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			scope.getCurrentLabel().getIcon(scope.getCurrentJournalRequest())
				.getImageURL(scope.getCurrentUrlGenerator())
			);

	}

}
