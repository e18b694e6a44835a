/*
 * Prints the bumped version value of the server in the scope's context; it has no attributes and
 * does not evaluate a body.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class ServerVersionBumped extends Tag {

    public ServerVersionBumped(
            Configuration      config) {
        super(config);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        out.print(scope.getContext().getServer().getBumpedVersion());
    }
}
