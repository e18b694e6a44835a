/*
 * Writes the current file's filename to the output; a null current file or other runtime error is
 * logged and not rethrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Filename extends Tag {
	/**
	 * Any IOException passes to the caller; only runtime exceptions are handled.
	 */
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			String value = scope.getCurrentFile().getFilename();
			write_if_not_null(out, value);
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
