/*
 * Writes the type of the original behind the current label's traction id into the template output,
 * reached through the scope variable current.LabelName.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Originally from LabelName.TractionId.Original.Type

public final class LabelName_TractionId_Original_Type extends Tag {
    public LabelName_TractionId_Original_Type(Configuration configuration) {
        super(configuration);
    }

    /**
     * Writes the original's type, converted with String.valueOf. A lookup failure logs a warning
     * instead of stopping the template.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // If the scope yields null here, the getTractionId call below throws
            // NullPointerException and the first handler logs it.
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            String retval = String.valueOf(valueOf.getTractionId().getOriginal().getType());
            // Writing is the last step, so an exception on an earlier line leaves out untouched.
            write_if_not_null(out, retval);
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            // IOException is not a RuntimeException, so it is not caught here and reaches the
            // caller as declared.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
