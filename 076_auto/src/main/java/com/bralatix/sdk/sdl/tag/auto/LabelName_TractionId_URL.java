/*
 * Outputs the URL of the current LabelName's traction id, built with the URL generator the scope
 * currently holds.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Originally from LabelName.TractionId.URL

public final class LabelName_TractionId_URL extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            LabelName valueOf = (LabelName) scope.getVariable("current.LabelName", LabelName.class);
            String retval = valueOf.getTractionId().getURL(scope.getCurrentUrlGenerator());
            write_if_not_null(out, retval);
        }
        catch (NullPointerException e) {
            // A null label or traction id is logged, and the tag writes nothing.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            // Any other runtime failure, such as one raised inside getURL, is logged under the
            // fixed message.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
