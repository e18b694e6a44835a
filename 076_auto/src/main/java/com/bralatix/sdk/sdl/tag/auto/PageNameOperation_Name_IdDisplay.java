/*
 * Writes the display form of the ID of the name held by the operation in
 * current.PageNameOperation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the display form of the ID of the PageName of the current operation.
 */
public final class PageNameOperation_Name_IdDisplay extends Tag {

    @Override
    public final void eval( final Scope scope, final PrintWriter out ) throws IOException {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // Unlike the plain ID tag, the value is passed on as returned, with no String.valueOf
            // conversion.
            write_if_not_null( out, obj.getName().getIdDisplay() );
        }
        catch ( final NullPointerException e ) {
            // A null operation or name is logged here as a missing object.
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    }
}
