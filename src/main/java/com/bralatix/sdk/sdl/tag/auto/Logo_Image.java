/*
 * Supplies the icon for an HTML icon-image tag, taken from the logo that the given scope holds as
 * current, with the lookup wrapped in the inherited default error handling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;

public final class Logo_Image
        extends AbstractHTMLIconImage {

    public Logo_Image(Configuration configuration) {
        super(configuration);
    }

    /**
     * The lookup runs on every call, against whatever logo the scope holds at that moment.
     */
    @Override
    protected final Icon getIcon(Scope s) {

        // Null is the fallback when the logo lookup fails.
        return getObjectWithDefaultErrorHandling(s, () -> s.getCurrentLogo().getImage(), null);
    }
}
