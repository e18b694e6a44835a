/*
 * Prints getSectionId of the latest object reached via getLatest from the
 * current.PageNameOperation variable's tractionId, passing the value unconverted to
 * write_if_not_null, and logs any runtime exception rather than throwing it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Latest_SectionId extends Tag {
    public PageNameOperation_TractionId_Latest_SectionId(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // getSectionId takes no arguments, while getLatest needs the scope's context.
            write_if_not_null(out, scope.getVariable("current.PageNameOperation", PageNameOperation.class).getTractionId().getLatest(scope.getContext()).getSectionId());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
