/*
 * Outputs the id of the project behind the current LabelName's traction id, turned into text with
 * String.valueOf before writing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Originally from LabelName.TractionId.Project.Id

public final class LabelName_TractionId_Project_Id extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            LabelName valueOf = (LabelName) scope.getVariable("current.LabelName", LabelName.class);
            String retval = String.valueOf(valueOf.getTractionId().getProject().getId());
            write_if_not_null(out, retval);
        }
        catch (NullPointerException e) {
            // Reached when the label, traction id or project is null, and nothing is written.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            // A bad cast of the scope variable is logged here with the fixed message.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
