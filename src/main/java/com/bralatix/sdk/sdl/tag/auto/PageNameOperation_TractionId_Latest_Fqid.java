/*
 * Writes the text of getFqid for the latest object found through getLatest on the
 * current.PageNameOperation variable's tractionId; lookup or conversion failures are logged
 * instead of reaching the caller.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Latest_Fqid extends Tag {
    public PageNameOperation_TractionId_Latest_Fqid(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // The getFqid result goes through String.valueOf, so whatever its type,
            // write_if_not_null receives a String.
            write_if_not_null(out, String.valueOf(scope.getVariable("current.PageNameOperation", PageNameOperation.class).getTractionId().getLatest(scope.getContext()).getFqid()));
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
