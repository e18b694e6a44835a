package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;

/**
 * Outputs a new UUID. 
 * 
 * The UUID is generated via {@link UUID#randomUUID()}.
 * 
 *
 */
public final class NewUUID extends Tag {
    public NewUUID(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // Each evaluation prints a different random UUID.
        out.print(UUID.randomUUID().toString());
    }
}
