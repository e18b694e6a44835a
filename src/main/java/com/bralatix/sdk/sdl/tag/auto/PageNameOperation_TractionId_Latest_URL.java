/*
 * Writes the URL of the latest object reached from the current.PageNameOperation variable's
 * tractionId, built with the scope's current URL generator rather than its context, and logs
 * failures instead of throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Latest_URL extends Tag {
    public PageNameOperation_TractionId_Latest_URL(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // getLatest uses scope.getContext() but getURL takes scope.getCurrentUrlGenerator();
            // the result is passed on without String.valueOf.
            write_if_not_null(out, scope.getVariable("current.PageNameOperation", PageNameOperation.class).getTractionId().getLatest(scope.getContext()).getURL(scope.getCurrentUrlGenerator()));
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
