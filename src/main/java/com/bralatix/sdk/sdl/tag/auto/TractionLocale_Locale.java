/*
 * Writes, as text, the locale held by the scope's current TractionLocale, supplied through
 * writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class TractionLocale_Locale
                               extends Tag
{
    public TractionLocale_Locale(Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope,out,() -> {
            final TractionLocale tractionLocale = scope.getCurrent(TractionLocale.class);
            // String.valueOf uses the object's toString, and a null locale becomes the
            // four-character text "null" rather than an empty value, so it is not treated as empty
            // by length.
            return String.valueOf(tractionLocale.getLocale());
        });
    }
}
