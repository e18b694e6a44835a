package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;

/**
 * Outputs the image for the object.
 * 
 * @see IAttachment#getImage(IJournalRequest)
 */
public final class Attachment_html_image extends AbstractHTMLIconImage {

    public Attachment_html_image( Configuration configuration ) {

        super( configuration );
    }

    /*
     * This method is called to get the icon to use for this object.
     * 
     * {@inheritDoc}
     */
    @Override
    protected final Icon getIcon( Scope scope ) {

        // The image depends on the scope's current journal request; null is the fallback passed to
        // the helper, and AbstractHTMLIconImage renders whatever icon is returned.
        return getObjectWithDefaultErrorHandling( scope, () -> {

            return scope.getCurrentAttachment().getImage( scope.getCurrentJournalRequest() );
        }, null );
    }
}
