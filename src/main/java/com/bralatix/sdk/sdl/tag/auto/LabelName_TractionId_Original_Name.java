/*
 * Writes the name of the original reached through the traction id of the scope's
 * current.LabelName, logging any runtime error instead of rethrowing it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Originally from LabelName.TractionId.Original.Name

public final class LabelName_TractionId_Original_Name extends Tag {
    public LabelName_TractionId_Original_Name(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            // Unlike the tags that use String.valueOf, this one passes the name through as is, so
            // a null name is still null when it reaches write_if_not_null.
            String retval = valueOf.getTractionId().getOriginal().getName();
            write_if_not_null(out, retval);
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
