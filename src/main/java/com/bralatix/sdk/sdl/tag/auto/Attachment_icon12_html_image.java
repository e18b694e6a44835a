package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;

/**
 * Outputs the 12pt image for the object.
 * 
 * @see IAttachment#getIcon12()
 */
public final class Attachment_icon12_html_image extends AbstractHTMLIconImage {

    public Attachment_icon12_html_image( Configuration configuration ) {

        super( configuration );
    }

    /*
     * This method is called to get the icon to use for this object.
     * 
     * {@inheritDoc}
     */
    @Override
    protected final Icon getIcon( Scope scope ) {

        // Unlike the image tag, the 12pt icon needs no journal request; null is the fallback
        // passed to the helper.
        return getObjectWithDefaultErrorHandling( scope, () -> {

            return scope.getCurrentAttachment().getIcon12();
        }, null );
    }
}
