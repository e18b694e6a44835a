/*
 * Writes the original of the current entry's latest traction id as text, first resolving latest
 * with the scope's context, then applying String.valueOf, via the inherited helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_TractionId_Latest_Original extends Tag {
    public Entry_TractionId_Latest_Original(Configuration context) {
        super(context);
    }
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentEntry().getTractionId().getLatest(scope.getContext()).getOriginal()));
    }
    
}
