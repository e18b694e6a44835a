/*
 * Writes the id of the original reached through the traction id of the LabelName held in the scope
 * as current.LabelName. Runtime errors are logged, not rethrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Originally from LabelName.TractionId.Original.Id

public final class LabelName_TractionId_Original_Id extends Tag {
    public LabelName_TractionId_Original_Id(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            // String.valueOf turns the id into text. For an object reference, a null id becomes
            // the text null, not a null String.
            String retval = String.valueOf(valueOf.getTractionId().getOriginal().getId());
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
