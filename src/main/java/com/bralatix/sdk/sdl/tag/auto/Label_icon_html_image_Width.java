package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Label Icon Width
 * 
 * Get Label Icon Width
 * 
 * @see Label_icon_html_image_DataUrl
 * @see Image_icon_html_image_Title
 * @see Image_icon_html_image_Height
 * @see Image_icon_html_image_Width
 * @see Label_icon_html_image
 */
public final class Label_icon_html_image_Width extends Tag {

	public Label_icon_html_image_Width(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Writes the icon width as text. String.valueOf turns the number into text, so a zero width is
	 * still written as "0".
	 */
	public final void eval(Scope scope, PrintWriter response) {

		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			String.valueOf(scope.getCurrentLabel().getIcon(scope.getCurrentJournalRequest()).getWidth())
			);

	}

}
