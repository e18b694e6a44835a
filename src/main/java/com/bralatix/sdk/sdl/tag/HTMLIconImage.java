package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.HTMLImage;
import com.bralatix.sdk.view.IncludeManager;

/**
 * A base class for including images based on `Icon` objects pulled from the `Scope`.
 */
public class HTMLIconImage extends HTMLImage {
	public HTMLIconImage(Configuration config) {
		super(config);
	}


    /**
     * Final, so subclasses change what is shown only by overriding getIcon and the hook methods.
     */
    @Override
    protected final IncludeManager.ImageParameters getParameters(Scope scope) {
        final Icon icon = getIcon(scope);
        // A null icon means the warning is already logged, and eval then logs that no parameters
        // exist.
        if (icon == null) {
            return null;
        }
        
        final boolean includeImageDialogAttributes = includeImageDialogAttributes(scope);
		// The dialog title and the alternative icon are fetched only when dialog attributes are
		// requested, which avoids work in subclasses that override them.
		final String defaultImageDialogTitle = includeImageDialogAttributes
				? getDefaultImageDialogTitle(scope, icon)
				: null;
        
        return IncludeManager.createImageParametersForIcon(
                icon,
                omitDimensions(scope), getPreferredMode(scope),
                getAlternateText(scope), getTitle(scope), getOtherAttributes(scope),
                includeImageDialogAttributes,
                defaultImageDialogTitle,
                includeImageDialogAttributes ? getAlternativeIconForImageDialog(scope) : null);
    }    
    
    /**
     * Retrieve the `Icon` to be included in the page.
     * <p>
     * By default, the `Icon` is simply retrieved from the `Scope`.  This method may be
     * overridden to look for it elsewhere.
     * 
     * @param scope
     */
    protected Icon getIcon(Scope scope) {
        // This is the default lookup, and subclasses replace it with their own current object.
        final Icon icon = scope.getCurrent(Icon.class);
        if (icon == null) {
            logMissingObjectWarning(scope, Icon.class);
            return null;
        }
        
        return icon;
    }
    
    /**
     * @return the title of the image to use when opening it in an image dialog
     */
	protected String getDefaultImageDialogTitle(Scope scope, Icon icon) {
		return null;
	}

}
