/*
 * Writes, as text, what getOriginal returns for the current entry's original id. No context is
 * needed, and failures are logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_OriginalId_Original extends Tag {
    public Entry_OriginalId_Original(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope pScope, PrintWriter pOut) throws IOException {
        try {
            // String.valueOf converts the value first, so a null object reference is written as
            // the text "null".
            write_if_not_null(pOut, String.valueOf(pScope.getCurrentEntry().getOriginalId().getOriginal()));
        } catch (NullPointerException e) {
        	logMissingObjectWarning(pScope, e);
        } catch (RuntimeException e) {
        	logWarning(pScope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
