/*
 * Writes the entry field of the current entry's traction id, converted with String.valueOf,
 * through the inherited non-empty helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_TractionId_Entry extends Tag {
    public Entry_TractionId_Entry(Configuration context) {
        super(context);
    }
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        // Each getter in the chain runs only when the helper calls the supplier.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentEntry().getTractionId().getEntry()));
    }
    
}
