/*
 * Writes the scope display name of the name held by the operation in current.PageNameOperation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the scope display name of the PageName of the current operation.
 */
public final class PageNameOperation_Name_ScopeDisplayName extends Tag {

    @Override
    public final void eval( final Scope scope, final PrintWriter out ) throws IOException {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // The scope display name comes from the name's own getter, not from the Scope
            // parameter, which only supplies the operation; a null link throws and skips the
            // write.
            write_if_not_null( out, obj.getName().getScopeDisplayName() );
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    }
}
