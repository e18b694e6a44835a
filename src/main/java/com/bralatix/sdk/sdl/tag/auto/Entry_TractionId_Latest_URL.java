/*
 * Writes the URL of the current entry's latest traction id, obtained by passing the scope's
 * current URL generator to getURL after latest is resolved with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_TractionId_Latest_URL extends Tag {
    public Entry_TractionId_Latest_URL(Configuration context) {
        super(context);
    }
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getTractionId().getLatest(scope.getContext()).getURL(scope.getCurrentUrlGenerator()));
    }
    
}
