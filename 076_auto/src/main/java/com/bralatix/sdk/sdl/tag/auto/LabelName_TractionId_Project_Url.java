/*
 * Outputs the URL of the project reached from the current LabelName's traction id, produced by
 * getUrl with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Originally from LabelName.TractionId.Project.Url

public final class LabelName_TractionId_Project_Url extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            LabelName valueOf = (LabelName) scope.getVariable("current.LabelName", LabelName.class);
            String retval = valueOf.getTractionId().getProject().getUrl(scope.getCurrentUrlGenerator());
            write_if_not_null(out, retval);
        }
        catch (NullPointerException e) {
            // A null label, traction id or project is logged and swallowed, and the output stays
            // empty.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
