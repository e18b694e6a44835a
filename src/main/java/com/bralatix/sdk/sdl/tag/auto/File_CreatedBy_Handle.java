/*
 * Writes the handle of the current file's creator, which the inherited write helper reads lazily.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_CreatedBy_Handle extends Tag
{

    public File_CreatedBy_Handle(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// The handle text is written as returned, with no String.valueOf step.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> scope.getCurrentFile().getCreatedBy().getHandle());
    }
}
