package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the ID history URL of the PageName of the current operation, built with the
 * scope's current URL generator.
 */
public final class PageNameOperation_Name_IdHistoryUrl extends Tag {

    @Override
    public final void eval( final Scope scope, final PrintWriter out ) throws IOException {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // Built with the scope's current URL generator at evaluation time. Any
            // NullPointerException in the chain or inside URL building is logged as a missing
            // object.
            write_if_not_null( out, obj.getName().getIdHistoryUrl( scope.getCurrentUrlGenerator() ) );
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            // Other runtime errors are logged generically.
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    }
}
