package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.IncludeManager;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Base class for HTML image URLs that show the image of an icon.
 * <p>Provides generation of image URL for SDL tag that generates HTML images for icons.</p>
 */
public abstract class AbstractHTMLIconImage extends HTMLImage {

	protected AbstractHTMLIconImage(Configuration config) {
		super(config);
	}


	@Override
	protected final IncludeManager.ImageParameters getParameters(final Scope scope) {
		// Without an icon no image parameters are produced.
		final Icon icon = getIcon(scope);

		if (icon == null) {
			return null;
		}

		final boolean includeImageDialogAttributes = this.includeImageDialogAttributes(scope);
		// The dialog title and alternative icon are computed only when dialog attributes are
		// requested.
		final String imageDialogTitle = includeImageDialogAttributes ? this.getDefaultImageDialogTitle(scope, icon) : null;

		return IncludeManager.createImageParametersForIcon(
                icon, omitDimensions(scope), getPreferredMode(scope),
				ObjectUtils.defaultIfNull(getAlternateText(scope), icon.getAltText()),
				ObjectUtils.defaultIfNull(getTitle(scope), icon.getTitle()),
				this.getOtherAttributes(scope),
				includeImageDialogAttributes,
				imageDialogTitle,
				includeImageDialogAttributes ? this.getAlternativeIconForImageDialog(scope) : null);
	}

	/**
	 * Get the icon to show.
	 *
	 * @param scope running scope
	 * @return Icon to show, null if none
	 */
	protected abstract Icon getIcon(final Scope scope);

	/**
	 * If image dialog attributes are requested, get the default title of the dialog.
	 * @param scope current scope
	 * @param icon the icon to be opened
	 *
	 * @return title, or null if none
	 */
	protected String getDefaultImageDialogTitle(final Scope scope, final Icon icon) {
		return null;
	}

}
