/*
 * Writes the charset of the scope's current file, converted to text, through the inherited write
 * helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_Charset extends Tag
{

    public File_Charset(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// If getCharset returns a null reference, String.valueOf yields the text "null", which is
		// not an empty string.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> String.valueOf(scope.getCurrentFile().getCharset()));
    }
}
