/*
 * Writes the display name of the current file's checkout owner, with the file-then-owner lookup
 * deferred into a lambda for the write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_CheckOutOwner_DisplayName extends Tag
{

    public File_CheckOutOwner_DisplayName(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// The lambda re-reads the current file from the scope each time it runs.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> scope.getCurrentFile().getCheckOutOwner().getDisplayName());
    }
}
