/*
 * Writes the id of the current file's checkout owner as text through the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_CheckOutOwner_Id extends Tag
{

    public File_CheckOutOwner_Id(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// String.valueOf renders the id as text, so an id of 42 is written as "42".
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> String.valueOf(scope.getCurrentFile().getCheckOutOwner().getId()));
    }
}
