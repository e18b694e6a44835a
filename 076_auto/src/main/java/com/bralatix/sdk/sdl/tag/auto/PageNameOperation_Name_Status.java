/*
 * Writes the status of the name of the operation in current.PageNameOperation as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the status of the PageName of the current operation.
 */
public final class PageNameOperation_Name_Status extends Tag {

    @Override
    public final void eval( final Scope scope, final PrintWriter out ) throws IOException {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // String.valueOf turns the status into text, so whatever its type, write_if_not_null
            // receives its string form; failures in the lookup or getters skip the write.
            write_if_not_null( out, String.valueOf( obj.getName().getStatus() ) );
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    }
}
