/*
 * Writes the display name of the current file's creator, passing the file-then-creator lookup as a
 * lambda to the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_CreatedBy_DisplayName extends Tag
{

    public File_CreatedBy_DisplayName(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> scope.getCurrentFile().getCreatedBy().getDisplayName());
    }
}
