/*
 * Writes the URL that the current entry's original traction id returns for the scope's current URL
 * generator, through the inherited non-empty helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_TractionId_Original_URL extends Tag {
    public Entry_TractionId_Original_URL(Configuration context) {
        super(context);
    }
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getTractionId().getOriginal().getURL(scope.getCurrentUrlGenerator()));
    }
    
}
