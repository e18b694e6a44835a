/*
 * Writes the id of the user who created the scope's current file as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_CreatedBy_Id extends Tag
{

    public File_CreatedBy_Id(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// String.valueOf converts the id, so an id of 7 is written as "7".
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> String.valueOf(scope.getCurrentFile().getCreatedBy().getId()));
    }
}
