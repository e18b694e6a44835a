/*
 * Writes the name of the current entry's latest traction id, resolved with the scope's context,
 * through the inherited non-empty helper without conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_TractionId_Latest_Name extends Tag {
    public Entry_TractionId_Latest_Name(Configuration context) {
        super(context);
    }
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getTractionId().getLatest(scope.getContext()).getName());
    }
    
}
