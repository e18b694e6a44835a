/*
 * Writes the description of the user holding the current file's checkout, passing the two-step
 * lookup lazily to the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_CheckOutOwner_Description extends Tag
{

    public File_CheckOutOwner_Description(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// A null owner makes getDescription throw NullPointerException inside the lambda, not in
		// eval itself.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> scope.getCurrentFile().getCheckOutOwner().getDescription());
    }
}
