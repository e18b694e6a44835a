/*
 * Writes the name of the user holding the current file's checkout, reading file and owner inside a
 * lambda handed to the write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_CheckOutOwner_Name extends Tag
{

    public File_CheckOutOwner_Name(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// If no owner is returned, getName throws NullPointerException when the lambda runs.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> scope.getCurrentFile().getCheckOutOwner().getName());
    }
}
