/*
 * Writes the byte size of the scope's current file as text through the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_ByteSize extends Tag
{

    public File_ByteSize(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// String.valueOf turns the size into its decimal text, so a size of 2048 is written as
		// "2048".
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> String.valueOf(scope.getCurrentFile().getByteSize()));
    }
}
