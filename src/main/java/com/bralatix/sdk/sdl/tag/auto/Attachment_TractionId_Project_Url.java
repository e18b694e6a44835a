package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the url for a project.
 * 
 * The optional "type" attribute selects the kind of URL.
 * 
 * @see IProject#getUrl(com.bralatix.sdk.url.IUrlGenerator, String)
 */
public final class Attachment_TractionId_Project_Url extends Tag {

    public Attachment_TractionId_Project_Url( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        // The "type" attribute is read from the scope with null as its default, so without the
        // attribute getUrl receives null; both reads happen inside the helper's error handling.
        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            return scope.getCurrentAttachment().getTractionId().getProject().getUrl(
                    scope.getCurrentUrlGenerator(), getAttributeValue( "type", scope, null ) );
        } );
    }
}
