/*
 * SDL output tag chaining the scope's "current.PageName" variable, its traction id, the latest one
 * for the scope's context, and that one's entry, which it writes as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the entry of the latest traction id in the scope's context as text via String.valueOf.
 */
public final class PageName_TractionId_Latest_Entry extends Tag {
    public PageName_TractionId_Latest_Entry(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out)
               throws IOException {
        try {
            // A null at any step before getEntry throws and is logged below; the entry itself is
            // converted by String.valueOf before write_if_not_null sees it.
            write_if_not_null(out,
                String.valueOf(scope.getVariable("current.PageName",com.bralatix.sdk.PageName.class).getTractionId().getLatest(scope.getContext()).getEntry()));
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
