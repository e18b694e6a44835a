/*
 * Applies getLatest twice: first to the current.PageNameOperation variable's tractionId, then to
 * that result, each time with the scope's context, and writes the final value as text. Runtime
 * failures are logged instead of thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Latest_Latest extends Tag {
    public PageNameOperation_TractionId_Latest_Latest(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // A null from the first getLatest makes the second call throw NullPointerException,
            // which the first catch logs as a missing object.
            write_if_not_null(out, String.valueOf(scope.getVariable("current.PageNameOperation", PageNameOperation.class).getTractionId().getLatest(scope.getContext()).getLatest(scope.getContext())));
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
