/*
 * Writes the content id of the current file's getIcon12 result, logging missing objects and other
 * unchecked failures instead of throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Icon12_ContentId extends Tag
{
	public File_Icon12_ContentId(Configuration configuration) {
		super(configuration);
	}

	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
        try
        {
            // A file with no getIcon12 result throws NullPointerException on getContentId, which
            // logs a missing-object warning and writes nothing.
            String contentId = scope.getCurrentFile().getIcon12().getContentId();

            write_if_not_null( out, contentId );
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
