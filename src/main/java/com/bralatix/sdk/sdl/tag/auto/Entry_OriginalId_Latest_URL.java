/*
 * Writes the URL of the object that getLatest returns for the current entry's original id, built
 * with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_OriginalId_Latest_URL extends Tag {
    public Entry_OriginalId_Latest_URL(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope pScope, PrintWriter pOut) throws IOException {
        try {
            // The context is used for the lookup and the URL generator is used for getURL, so both
            // must be available from the scope.
            write_if_not_null(pOut, pScope.getCurrentEntry().getOriginalId().getLatest(pScope.getContext()).getURL(pScope.getCurrentUrlGenerator()));
        } catch (NullPointerException e) {
        	// A null URL generator surfaces here only if getURL throws on it.
        	logMissingObjectWarning(pScope, e);
        } catch (RuntimeException e) {
        	logWarning(pScope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
