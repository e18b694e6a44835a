/*
 * Writes, as text, the id of the object that getLatest returns for the current entry's original
 * id. Any failure is logged and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_OriginalId_Latest_Id extends Tag {
    public Entry_OriginalId_Latest_Id(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope pScope, PrintWriter pOut) throws IOException {
        try {
            // String.valueOf converts the id before the null check, so a null object reference is
            // written as "null".
            write_if_not_null(pOut, String.valueOf(pScope.getCurrentEntry().getOriginalId().getLatest(pScope.getContext()).getId()));
        } catch (NullPointerException e) {
        	logMissingObjectWarning(pScope, e);
        } catch (RuntimeException e) {
        	logWarning(pScope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
