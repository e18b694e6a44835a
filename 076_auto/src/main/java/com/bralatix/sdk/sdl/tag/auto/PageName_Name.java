/*
 * Prints the name of the page name held in scope variable "current.PageName"; both catch branches
 * log and return normally, so a failure only drops this tag's output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_Name extends Tag {

    public final void eval(Scope scope, PrintWriter out)
               throws IOException {
        try {
            write_if_not_null(out,
                ((com.bralatix.sdk.PageName)scope.getVariable("current.PageName",com.bralatix.sdk.PageName.class)).getName());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
