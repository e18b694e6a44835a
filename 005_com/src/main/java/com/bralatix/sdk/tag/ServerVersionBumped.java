package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>Renders the bumped server version.
 *
 */
public final class ServerVersionBumped extends Tag {

    /**
     * Renders the bumped version string of the server.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException {

    	out.print(scope.getContext().getServer().getBumpedVersion());
    	
    }

}
