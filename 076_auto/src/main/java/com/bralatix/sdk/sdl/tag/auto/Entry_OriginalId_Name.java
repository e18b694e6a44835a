/*
 * Prints the name of the current entry's original id itself, without resolving a latest object.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_OriginalId_Name extends Tag {

    public final void eval(Scope pScope, PrintWriter pOut) throws IOException {
        try {
            // Needs no scope context, since neither getOriginalId nor getName takes one.
            write_if_not_null(pOut, pScope.getCurrentEntry().getOriginalId().getName());
        } catch (NullPointerException e) {
        	logMissingObjectWarning(pScope, e);
        } catch (RuntimeException e) {
        	logWarning(pScope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
