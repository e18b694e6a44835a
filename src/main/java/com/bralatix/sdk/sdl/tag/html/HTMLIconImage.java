/*
 * Supplies AbstractHTMLIconImage with the Icon currently held in the scope. When none is present
 * it logs a missing-object warning and returns null.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;

/**
 * Includes an icon or image into the frontend.
 * 
 * @see AbstractHTMLIconImage
 */
public final class HTMLIconImage extends AbstractHTMLIconImage {
    public HTMLIconImage(Configuration config) {
        super(config);
    }

    
    @Override
    protected final Icon getIcon(Scope scope) {
        Icon icon = scope.getCurrent(Icon.class);
        if (icon == null) {
            logMissingObjectWarning(scope, Icon.class);
            return null;
        }
        return icon;
    }
    
}
