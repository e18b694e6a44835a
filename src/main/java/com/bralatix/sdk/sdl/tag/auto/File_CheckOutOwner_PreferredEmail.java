/*
 * Writes the preferred email of the current file's checkout owner, a lookup that, unlike the other
 * owner fields, also takes the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_CheckOutOwner_PreferredEmail extends Tag
{

    public File_CheckOutOwner_PreferredEmail(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// scope.getContext() is evaluated inside the lambda, so it is read only when the helper
		// invokes it.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> scope.getCurrentFile().getCheckOutOwner().getPreferredEmail(scope.getContext()));
    }
}
