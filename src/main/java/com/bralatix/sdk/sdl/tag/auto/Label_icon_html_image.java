package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;

/**
 * Auto-generated: Display an HTML Image Tag for the Label's icon
 * 
 * Display an HTML Image Tag for the Label's icon
 * 
 * <p>
 * Good Examples:
 * <pre><code>
 *  &lt;TRACTION_Label_icon_html_image&gt;
 *  &lt;TRACTION_Label_icon_html_image height="20"&gt;
 *  &lt;TRACTION_Label_icon_html_image height="username"&gt;
 *  &lt;TRACTION_Label_icon_html_image width="20" height="20"&gt;
 *  &lt;TRACTION_Label_icon_html_image class="label_icon"&gt;
 *  &lt;TRACTION_Label_icon_html_image id="updating_icon"&gt;
 * </code></pre>
 * 
 * @see Label_icon_html_image_WidthHTML
 * @see Label_icon_html_image_Height
 * @see Label_icon_html_image_DataUrl
 * @see Image_icon_html_image
 * @see Label_icon_html_image_Filename
 */
public final class Label_icon_html_image extends AbstractHTMLIconImage {

	public Label_icon_html_image(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Supplies the icon that AbstractHTMLIconImage renders. If the lookup fails, the default
	 * handling returns null.
	 */
	protected final Icon getIcon(Scope scope) {
		return getObjectWithDefaultErrorHandling(scope, () -> 

			scope.getCurrentLabel().getIcon(scope.getCurrentJournalRequest())

		, null);

	}

}
