/*
 * Writes a request URL for the scope's current file, built with the scope's current URL generator,
 * through the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_CurrentRequestUrl extends Tag
{

    public File_CurrentRequestUrl(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// The generator is read from the scope inside the lambda, so it is the one in effect when
		// the helper runs it.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> scope.getCurrentFile().getCurrentRequestUrl(scope.getCurrentUrlGenerator()));
    }
}
