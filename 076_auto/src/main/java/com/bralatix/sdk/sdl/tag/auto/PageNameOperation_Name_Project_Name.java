/*
 * Writes the name of the project reached through the operation's name, reading the operation from
 * current.PageNameOperation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the Project name.
 */
public final class PageNameOperation_Name_Project_Name extends Tag {

    @Override
    public final void eval( final Scope scope, final PrintWriter out ) throws IOException {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // Here getName appears twice on different objects, first on the operation and then on
            // its project; a null link throws and is logged as a missing object.
            write_if_not_null( out, obj.getName().getProject().getName() );
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    }
}
