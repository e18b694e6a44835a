/*
 * Writes the latest form of the current entry's original traction id as text; getOriginal takes no
 * context, but getLatest takes the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_TractionId_Original_Latest extends Tag {
    public Entry_TractionId_Original_Latest(Configuration context) {
        super(context);
    }
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentEntry().getTractionId().getOriginal().getLatest(scope.getContext())));
    }
    
}
