/*
 * Writes the identifier of the name of the operation stored in current.PageNameOperation as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the identifier of the PageName of the current operation.
 */
public final class PageNameOperation_Name_Id extends Tag {

    @Override
    public final void eval( final Scope scope, final PrintWriter out ) throws IOException {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // String.valueOf turns the ID into text before writing, so an ID of 42 is written as
            // the characters 42.
            write_if_not_null( out, String.valueOf( obj.getName().getId() ) );
        }
        catch ( final NullPointerException e ) {
            // A null operation or name is logged here and nothing is written.
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    }
}
