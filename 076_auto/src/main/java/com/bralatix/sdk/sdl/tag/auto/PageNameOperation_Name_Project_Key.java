/*
 * Writes the key of the project reached through the name of the operation in
 * current.PageNameOperation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the Project key.
 */
public final class PageNameOperation_Name_Project_Key extends Tag {

    @Override
    public final void eval( final Scope scope, final PrintWriter out ) throws IOException {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // The key is passed on as returned; if the operation, its name or the project is null,
            // the call throws and the first catch logs a missing object.
            write_if_not_null( out, obj.getName().getProject().getKey() );
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    }
}
