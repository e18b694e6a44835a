/*
 * Writes the local ID of the name of the operation in current.PageNameOperation, converted to
 * text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the local ID of the PageName of the current operation.
 */
public final class PageNameOperation_Name_LocalId extends Tag {

    @Override
    public final void eval( final Scope scope, final PrintWriter out ) throws IOException {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // String.valueOf does the conversion, so a local ID of 7 is written as 7; an exception
            // in the lookup or getters skips the write entirely.
            write_if_not_null( out, String.valueOf( obj.getName().getLocalId() ) );
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    }
}
