/*
 * Writes the HTML description of the PageNameOperation held in the scope variable
 * current.PageNameOperation; failures in the lookup or the getter are logged, not thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Given the {@link PageNameOperation} held in the variable <code>current.PageNameOperation</code>, this tag prints
 * the HTML description of the operation.
 */
public final class PageNameOperation_HtmlDescription extends Tag {

    @Override
    public final void eval( final Scope scope, final PrintWriter out ) throws IOException {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // If the variable yields null, this call throws NullPointerException, so control skips
            // the write and the catch below logs a missing object.
            write_if_not_null( out, obj.getHtmlDescription() );
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    }
}
