/*
 * Forces out everything buffered so far, in this order: the tag's output writer, the two debug
 * streams, then standard error. It writes nothing itself.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

public class Flush extends Tag
{
    public Flush(Configuration config) {
        super(config);
    }

    @Override
    public void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        out.flush();
        Debug.log.flush();
        Debug.err.flush();
        System.err.flush();
    }
}
