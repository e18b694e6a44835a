/*
 * Writes the section id of the original reached through the traction id of the scope's
 * current.LabelName. Runtime errors are logged instead of rethrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Originally from LabelName.TractionId.Original.SectionId

public final class LabelName_TractionId_Original_SectionId extends Tag {
    public LabelName_TractionId_Original_SectionId(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            // The section id is already a String and is written without conversion, so a null
            // value stays null when handed to write_if_not_null.
            String retval = valueOf.getTractionId().getOriginal().getSectionId();
            write_if_not_null(out, retval);
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            // NullPointerException is a RuntimeException, so it must be caught first for the
            // missing-object warning to be used.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
