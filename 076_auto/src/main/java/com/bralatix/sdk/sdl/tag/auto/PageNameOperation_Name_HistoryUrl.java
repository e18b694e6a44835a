/*
 * Writes the history URL of the operation's name, reading the operation from
 * current.PageNameOperation and the URL generator from the same scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the history URL of the PageName of the current operation, built with the
 * scope's current URL generator.
 */
public final class PageNameOperation_Name_HistoryUrl extends Tag {

    @Override
    public final void eval( final Scope scope, final PrintWriter out ) throws IOException {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // The generator is fetched on each evaluation, so the URL follows whatever generator
            // the scope holds at that moment; a runtime failure from it is caught below like any
            // other.
            write_if_not_null( out, obj.getName().getHistoryUrl( scope.getCurrentUrlGenerator() ) );
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    }
}
