/*
 * Prints the server's version as either its ID or its number, chosen by the type property of the
 * tag configuration.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Server;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class ServerVersion extends Tag
{
    public ServerVersion(Configuration config) {
        super(config);
    }

    // Configuration property selecting whether the version ID or the version number is printed.
    public static final String PROP_NAME_TYPE     = "type";
    public static final String TYPE_ID     = "id";
    public static final String TYPE_NUMBER = "number";

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        // A missing type property means id. Any value other than id or number prints nothing.
        String type = SimpleProperties.loadString(getConfiguration(), PROP_NAME_TYPE, TYPE_ID);
        Server server = scope.getContext().getServer();
        if (TYPE_ID.equals(type)) {
            out.print(server.getServerVersionID());
        } else if (TYPE_NUMBER.equals(type)) {
            out.print(server.getServerVersionNumber());
        }
    }
}
