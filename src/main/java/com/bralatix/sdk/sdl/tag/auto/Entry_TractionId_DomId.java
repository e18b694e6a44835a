/*
 * Writes the dom id of the current entry's traction id through the inherited non-empty helper,
 * with no conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_TractionId_DomId extends Tag {
    public Entry_TractionId_DomId(Configuration context) {
        super(context);
    }
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        // The lambda defers the whole lookup chain until the helper runs it.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getTractionId().getDomId());
    }
    
}
