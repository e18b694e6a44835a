/*
 * Output tag that writes the DOM id of the latest item reached from the scope's current.PageName
 * variable through its traction id; a failure anywhere in that lookup is logged and nothing is
 * written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_TractionId_Latest_DomId extends Tag {
    public PageName_TractionId_Latest_DomId(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out)
               throws IOException {
        try {
            write_if_not_null(out,
                scope.getVariable("current.PageName",com.bralatix.sdk.PageName.class).getTractionId().getLatest(scope.getContext()).getDomId());
        } catch (NullPointerException e) {
            // NullPointerException must be caught before RuntimeException because it is a
            // subclass; in the reverse order this clause would be unreachable and the class would
            // not compile.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
