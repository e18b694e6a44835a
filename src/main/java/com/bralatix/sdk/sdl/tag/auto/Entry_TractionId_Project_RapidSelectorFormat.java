/*
 * Reaches the project through the current entry's traction id inside a deferred supplier and hands
 * the string from getRapidSelectorFormat, unconverted, to the inherited non-empty helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Writes the Rapid Selector format of the current TractionId's Project.
 */
public final class Entry_TractionId_Project_RapidSelectorFormat extends Tag {
    public Entry_TractionId_Project_RapidSelectorFormat(Configuration context) {
        super(context);
    }
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getTractionId().getProject().getRapidSelectorFormat());
    }
    
}
