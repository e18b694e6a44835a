/*
 * Writes the preferred email of the current file's creator; the lookup needs the scope's context
 * as well as its current file.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_CreatedBy_PreferredEmail extends Tag
{

    public File_CreatedBy_PreferredEmail(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// Both scope reads happen inside the lambda, only when the helper invokes it.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> scope.getCurrentFile().getCreatedBy().getPreferredEmail(scope.getContext()));
    }
}
