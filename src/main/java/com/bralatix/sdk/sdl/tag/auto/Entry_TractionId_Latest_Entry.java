/*
 * Writes the entry field of the current entry's latest traction id, found with the scope's context
 * and converted by String.valueOf, via the inherited helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_TractionId_Latest_Entry extends Tag {
    public Entry_TractionId_Latest_Entry(Configuration context) {
        super(context);
    }
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentEntry().getTractionId().getLatest(scope.getContext()).getEntry()));
    }
    
}
