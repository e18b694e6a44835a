/*
 * Calls getLatest twice: once on the current entry's original id and again on the object it
 * returns. The result of the second call is written as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_OriginalId_Latest_Latest extends Tag {
    public Entry_OriginalId_Latest_Latest(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope pScope, PrintWriter pOut) throws IOException {
        try {
            // Both getLatest calls take the same scope context, and a null returned by the first
            // one lands in the NullPointerException handler.
            write_if_not_null(pOut, String.valueOf(pScope.getCurrentEntry().getOriginalId().getLatest(pScope.getContext()).getLatest(pScope.getContext())));
        } catch (NullPointerException e) {
        	logMissingObjectWarning(pScope, e);
        } catch (RuntimeException e) {
        	logWarning(pScope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
