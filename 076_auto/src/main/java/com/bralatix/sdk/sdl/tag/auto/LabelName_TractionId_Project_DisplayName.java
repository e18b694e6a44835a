/*
 * Writes the display name of the project linked from the current LabelName's traction id, passing
 * the string on without conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Originally from LabelName.TractionId.Project.DisplayName

public final class LabelName_TractionId_Project_DisplayName extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            LabelName valueOf = (LabelName) scope.getVariable("current.LabelName", LabelName.class);
            String retval = valueOf.getTractionId().getProject().getDisplayName();
            write_if_not_null(out, retval);
        }
        catch (NullPointerException e) {
            // Covers a missing label, traction id or project; a null display name does not throw
            // here and goes on to write_if_not_null.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
