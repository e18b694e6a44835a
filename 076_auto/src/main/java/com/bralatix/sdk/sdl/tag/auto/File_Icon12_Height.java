/*
 * Writes the height of the current file's Icon12 as decimal text; a null file or icon, or another
 * runtime error, is logged instead.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Icon12_Height extends Tag
{
	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
        try
        {
            int value = scope.getCurrentFile().getIcon12().getHeight();

            // The int is converted with String.valueOf, so a height of 16 becomes "16" and the
            // text passed on is never null.
            write_if_not_null( out, String.valueOf(value) );
        }
        catch( final NullPointerException nex )
        {
            logMissingObjectWarning( scope, nex );
        }
        catch( final RuntimeException rex )
        {
            logWarning( scope, rex, "Unexpected SDL tag evaluation error" );
        }
	}
}
