/*
 * Writes the ID of the project of the operation's name, read from current.PageNameOperation, as
 * text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the Project ID.
 */
public final class PageNameOperation_Name_Project_Id extends Tag {

    @Override
    public final void eval( final Scope scope, final PrintWriter out ) throws IOException {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // String.valueOf converts the ID, so a project ID of 3 prints as 3; a null anywhere
            // from operation to project skips the write and is logged as missing.
            write_if_not_null( out, String.valueOf( obj.getName().getProject().getId() ) );
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    }
}
