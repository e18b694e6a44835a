package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Label Icon DataUrl
 * 
 * Get Label Icon DataUrl, thie Icon URL is for inline base64 encoded images,
 * this link is NOT complete for remote images.
 * 
 * 
 * @see Label_icon_html_image_AltText
 * @see Image_icon_html_image_Title
 * @see Image_icon_html_image_Height
 * @see Image_icon_html_image_Width
 * @see Label_icon_html_image
 */
public final class Label_icon_html_image_DataUrl extends Tag {

	public Label_icon_html_image_DataUrl(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Writes the data URL of the label icon, meant for inline base64 images. For remote images
	 * this value is not a complete link, so use ImageURL instead.
	 */
	public final void eval(Scope scope, PrintWriter response) {

		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			scope.getCurrentLabel().getIcon(scope.getCurrentJournalRequest()).getDataUrl()
			);

	}

}
