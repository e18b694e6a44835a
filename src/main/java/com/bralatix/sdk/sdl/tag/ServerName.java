/*
 * Tag that writes the name of the scope context's server straight to the output writer.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class ServerName extends Tag
{
    /**
     * The configuration is only handed to the Tag superclass; this tag keeps no fields of its own.
     */
    public ServerName(Configuration config) {
        super(config);
    }

    /**
     * Prints the server name, with no escaping.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        out.print(scope.getContext().getServer().getName());
    }
}
