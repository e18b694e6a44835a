/*
 * Writes the handle of the current file's checkout owner through the inherited write helper, which
 * receives the lookup as a lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_CheckOutOwner_Handle extends Tag
{

    public File_CheckOutOwner_Handle(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// The returned text is passed on unchanged, with no String.valueOf conversion.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> scope.getCurrentFile().getCheckOutOwner().getHandle());
    }
}
