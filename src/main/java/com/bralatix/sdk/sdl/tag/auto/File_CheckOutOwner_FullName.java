/*
 * Writes the full name of the user the current file is checked out to, through Tag's inherited
 * write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_CheckOutOwner_FullName extends Tag
{

    public File_CheckOutOwner_FullName(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// Nothing is cached; the owner is fetched only when the helper invokes the lambda.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> scope.getCurrentFile().getCheckOutOwner().getFullName());
    }
}
