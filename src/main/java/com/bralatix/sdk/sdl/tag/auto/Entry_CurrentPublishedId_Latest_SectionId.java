/*
 * Writes the section id of the latest item reached from the scope's current entry and its current
 * published id, handing the value straight to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Latest_SectionId extends Tag {
    public Entry_CurrentPublishedId_Latest_SectionId(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws java.io.IOException {

        try {

            // getSectionId takes no context, but getLatest does, so which item's section id is
            // written depends on scope.getContext().
            write_if_not_null(out, scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).getSectionId());
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
