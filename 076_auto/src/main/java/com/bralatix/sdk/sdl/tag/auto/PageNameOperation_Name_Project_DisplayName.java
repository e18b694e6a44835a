/*
 * Writes the display name of the project reached through the name of the operation in
 * current.PageNameOperation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the display name of the Project of the PageName of the
 * current operation.
 */
public final class PageNameOperation_Name_Project_DisplayName extends Tag {

    @Override
    public final void eval( final Scope scope, final PrintWriter out ) throws IOException {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // A null operation, name or project throws before write_if_not_null is called, so the
            // catch logs a missing object and nothing is written.
            write_if_not_null( out, obj.getName().getProject().getDisplayName() );
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    }
}
