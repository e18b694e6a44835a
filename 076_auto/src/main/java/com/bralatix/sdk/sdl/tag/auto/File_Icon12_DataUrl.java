/*
 * Writes the data URL of the current file's Icon12 to the output, logging a warning instead when
 * the file or icon is null or another runtime error occurs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Icon12_DataUrl extends Tag
{
	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
        try
        {
            String dataUrl = scope.getCurrentFile().getIcon12().getDataUrl();

            write_if_not_null( out, dataUrl );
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
