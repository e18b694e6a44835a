/*
 * Writes, as text, what getEntry returns for the latest version resolved from the current entry's
 * previous version id. Runtime failures in the chain are logged and nothing propagates except
 * IOException.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_PreviousVersionId_Latest_Entry extends Tag {
    public Entry_PreviousVersionId_Latest_Entry(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // String.valueOf gives the object's toString form, or the text "null" for a null
            // object reference, before it is passed to write_if_not_null.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getPreviousVersionId()
                    .getLatest(scope.getContext()).getEntry()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }

}
