/*
 * Writes the display name of the operation's name, reading the operation from the scope variable
 * current.PageNameOperation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This tag prints the display name of the PageName of the current operation.
 */
public final class PageNameOperation_Name_DisplayName extends Tag {

    @Override
    public final void eval( final Scope scope, final PrintWriter out ) throws IOException {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // The value goes to write_if_not_null as returned; an exception from the lookup or
            // either getter skips the write, so the tag then emits nothing.
            write_if_not_null( out, obj.getName().getDisplayName() );
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    }
}
