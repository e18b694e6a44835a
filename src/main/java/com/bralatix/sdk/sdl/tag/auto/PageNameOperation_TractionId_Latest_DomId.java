/*
 * Prints getDomId of the latest object reached through the current.PageNameOperation variable's
 * tractionId; the value is passed straight to write_if_not_null without String.valueOf, so the
 * null decision stays with that helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Latest_DomId extends Tag {
    public PageNameOperation_TractionId_Latest_DomId(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, scope.getVariable("current.PageNameOperation", PageNameOperation.class).getTractionId().getLatest(scope.getContext()).getDomId());
        } catch (NullPointerException e) {
            // A null latest object, tractionId or variable surfaces here as a NullPointerException
            // and is reported as a missing-object warning.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
