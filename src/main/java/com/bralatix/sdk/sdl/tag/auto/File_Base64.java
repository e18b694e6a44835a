/*
 * Writes the Base64 text of the scope's current file through the inherited write helper, which
 * receives the lookup as a lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_Base64 extends Tag
{

    public File_Base64(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// getBase64 already yields text, so no String.valueOf conversion is applied.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> scope.getCurrentFile().getBase64());
    }
}
