/*
 * Writes the display name of the current entry's traction id project through the inherited
 * non-empty helper; getDisplayName takes no context argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_TractionId_Project_DisplayName extends Tag {
    public Entry_TractionId_Project_DisplayName(Configuration context) {
        super(context);
    }
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getTractionId().getProject().getDisplayName());
    }
    
}
