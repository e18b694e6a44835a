package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Simple tag to let us do a simple security check. The use case is
 * to see if a request is coming over secure protocols.
 * <P>This tag prints the request's protocol security.</P>
 * 
 */
public class RequestSecurity extends Tag {

    /**
     * Constructs the tag
     * @param config The configuration
     */
    public RequestSecurity(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // Prints the protocol security value as given, with no formatting or escaping.
        out.print(scope.getContext().getRequest().getProtocolSecurity());
    }
}
