package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Label Icon Filename
 * 
 * Get the filename of the source file for this icon, only available for inline
 * 
 * @see Label_icon_html_image_AltText
 * @see Image_icon_html_image_Height
 * @see Image_icon_html_image_Width
 * @see Image_icon_html_image_Title
 * @see Label_icon_html_image
 */
public final class Label_icon_html_image_Filename extends Tag {

	public Label_icon_html_image_Filename(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Writes the source filename of the label icon, which is available only for inline icons. An
	 * empty filename writes nothing.
	 */
	public final void eval(Scope scope, PrintWriter response) {

		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			scope.getCurrentLabel().getIcon(scope.getCurrentJournalRequest()).getFilename()
			);

	}

}
