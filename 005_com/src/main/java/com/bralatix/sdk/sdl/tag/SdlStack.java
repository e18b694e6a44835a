/*
 * Prints the SDL stack trace that the scope builds, followed by a line break.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class SdlStack extends Tag {
    public SdlStack(Configuration config)
    {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        out.println(getSdlStackTrace(scope));
    }

    public static final String getSdlStackTrace(Scope scope)
    {
        // The static helper lets other code get the same trace text, which the scope appends into
        // this buffer.
        StringBuffer stackbuffer = new StringBuffer();
        scope.buildStackTrace(stackbuffer);
        return stackbuffer.toString();
    }
}
