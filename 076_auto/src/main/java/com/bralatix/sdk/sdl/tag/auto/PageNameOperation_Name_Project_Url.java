/*
 * Writes the project URL for the operation's name, reading the operation from
 * current.PageNameOperation and the URL generator from the same scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the URL for the Project instance, built with the scope's
 * current URL generator.
 */
public final class PageNameOperation_Name_Project_Url extends Tag {

    @Override
    public final void eval( final Scope scope, final PrintWriter out ) throws IOException {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // The generator is looked up on each evaluation; a null operation, name or project
            // throws before the URL is built and is logged as a missing object.
            write_if_not_null( out, obj.getName().getProject().getUrl( scope.getCurrentUrlGenerator() ) );
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    }
}
