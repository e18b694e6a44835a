/*
 * Writes the original of the original. The LabelName under current.LabelName leads to its traction
 * id, then to that id's original, and the original's own getOriginal value is printed as text.
 * Runtime errors are logged, not rethrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Originally from LabelName.TractionId.Original.Original

public final class LabelName_TractionId_Original_Original extends Tag {
    public LabelName_TractionId_Original_Original(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            // There are two getOriginal calls in a row. A null from the first makes the second
            // throw NullPointerException, which the first catch logs as a missing object.
            String retval = String.valueOf(valueOf.getTractionId().getOriginal().getOriginal());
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
