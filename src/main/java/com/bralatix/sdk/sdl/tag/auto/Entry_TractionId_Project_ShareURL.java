/*
 * Writes the share URL of the current entry's traction id project, obtained by passing the scope's
 * current URL generator to getShareURL, through the inherited non-empty helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_TractionId_Project_ShareURL extends Tag {
    public Entry_TractionId_Project_ShareURL(Configuration context) {
        super(context);
    }
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getTractionId().getProject().getShareURL(scope.getCurrentUrlGenerator()));
    }
    
}
