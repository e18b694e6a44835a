/*
 * Writes the original of the current entry's traction id as text; String.valueOf gives "null" when
 * getOriginal returns null rather than throwing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_TractionId_Original extends Tag {
    public Entry_TractionId_Original(Configuration context) {
        super(context);
    }
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentEntry().getTractionId().getOriginal()));
    }
    
}
