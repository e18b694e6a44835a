/*
 * Writes the full name of the user who created the scope's current file, through Tag's write
 * helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_CreatedBy_FullName extends Tag
{

    public File_CreatedBy_FullName(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// A null creator makes getFullName throw NullPointerException when the lambda runs.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> scope.getCurrentFile().getCreatedBy().getFullName());
    }
}
