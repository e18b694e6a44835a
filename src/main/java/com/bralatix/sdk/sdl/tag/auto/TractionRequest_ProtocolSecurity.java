/*
 * Writes the current request's protocol security value as text, taken from the scope's context and
 * supplied to writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class TractionRequest_ProtocolSecurity
                                      extends Tag
{
    public TractionRequest_ProtocolSecurity(Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope,out,() -> {
            // String.valueOf uses the value's toString, and a null value becomes the text "null".
            // Either way the helper always receives a non-null string.
            return String.valueOf(scope.getContext().getRequest().getProtocolSecurity());
        });
    }
}
