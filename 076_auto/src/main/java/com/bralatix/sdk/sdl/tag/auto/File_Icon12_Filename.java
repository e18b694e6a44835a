/*
 * Writes the filename of the current file's Icon12 to the output; a null file or icon, or any
 * other runtime error, is logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Icon12_Filename extends Tag
{
	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
        try
        {
            String filename = scope.getCurrentFile().getIcon12().getFilename();

            write_if_not_null( out, filename );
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
