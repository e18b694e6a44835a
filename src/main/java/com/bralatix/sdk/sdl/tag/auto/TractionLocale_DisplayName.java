/*
 * Writes the display name of the scope's current TractionLocale, supplied lazily through
 * writeNonEmptyWithDefaultErrorHandling with the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class TractionLocale_DisplayName
                                 extends Tag
{
    public TractionLocale_DisplayName(Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    public final void eval(Scope scope, PrintWriter out) {
        // Nothing is fetched until the helper invokes the lambda, so a missing TractionLocale in
        // scope or a failing getDisplayName is handled there rather than in eval.
        writeNonEmptyWithDefaultErrorHandling(scope,out,() -> {
            final TractionLocale tractionLocale = scope.getCurrent(TractionLocale.class);
            return tractionLocale.getDisplayName();
        });
    }
}
