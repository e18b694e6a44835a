/*
 * Writes the type of the traction id belonging to the LabelName stored in the scope as
 * current.LabelName. Runtime errors are logged, not rethrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Originally from LabelName.TractionId.Type

public final class LabelName_TractionId_Type extends Tag {
    public LabelName_TractionId_Type(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            // getType takes no context argument, unlike getStatus. String.valueOf turns a null
            // object result into the text null rather than a null String.
            String retval = String.valueOf(valueOf.getTractionId().getType());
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
