/*
 * Writes the fqid of the current entry's original traction id as text through the inherited
 * non-empty helper, with the lookup deferred inside a lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_TractionId_Original_Fqid extends Tag {
    public Entry_TractionId_Original_Fqid(Configuration context) {
        super(context);
    }
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentEntry().getTractionId().getOriginal().getFqid()));
    }
    
}
