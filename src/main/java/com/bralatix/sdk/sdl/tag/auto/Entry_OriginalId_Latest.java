/*
 * Writes, as text, what getLatest returns for the current entry's original id under the scope's
 * context. A failure anywhere in the chain is logged instead of written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_OriginalId_Latest extends Tag {
    public Entry_OriginalId_Latest(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope pScope, PrintWriter pOut) throws IOException {
        try {
            // String.valueOf runs before the null check, so a null object reference arrives at
            // write_if_not_null as the text "null", not as null.
            write_if_not_null(pOut, String.valueOf(pScope.getCurrentEntry().getOriginalId().getLatest(pScope.getContext())));
        } catch (NullPointerException e) {
        	logMissingObjectWarning(pScope, e);
        } catch (RuntimeException e) {
        	logWarning(pScope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
