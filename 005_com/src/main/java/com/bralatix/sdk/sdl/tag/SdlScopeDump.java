package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class SdlScopeDump extends Tag
{
    public SdlScopeDump(Configuration config)
    {
        super(config);
    }

    /**
     * Dumps the SDL scope to the browser as text. This can be
     * handy for debugging errors.
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        out.println(getScopeContents(scope));
    }

    public static final String getScopeContents(Scope scope)
    {
        return scope.toString();
    }
}
