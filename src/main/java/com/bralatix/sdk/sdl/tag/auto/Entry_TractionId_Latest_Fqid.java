/*
 * Writes the fqid of the current entry's latest traction id as text, resolving latest with the
 * scope's context before the inherited non-empty helper writes it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_TractionId_Latest_Fqid extends Tag {
    public Entry_TractionId_Latest_Fqid(Configuration context) {
        super(context);
    }
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentEntry().getTractionId().getLatest(scope.getContext()).getFqid()));
    }
    
}
