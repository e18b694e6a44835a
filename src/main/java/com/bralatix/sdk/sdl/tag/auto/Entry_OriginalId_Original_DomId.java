/*
 * Writes the DOM id of the object that getOriginal returns for the current entry's original id.
 * Any failure is logged instead of written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_OriginalId_Original_DomId extends Tag {
    public Entry_OriginalId_Original_DomId(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope pScope, PrintWriter pOut) throws IOException {
        try {
            // The DOM id is passed on unconverted, so a null DOM id reaches write_if_not_null as
            // null.
            write_if_not_null(pOut, pScope.getCurrentEntry().getOriginalId().getOriginal().getDomId());
        } catch (NullPointerException e) {
        	logMissingObjectWarning(pScope, e);
        } catch (RuntimeException e) {
        	logWarning(pScope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
