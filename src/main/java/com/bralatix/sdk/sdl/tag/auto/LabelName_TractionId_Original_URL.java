/*
 * Writes the URL of the current label's traction-id original into the template output, or logs a
 * warning and writes nothing when the chain cannot be followed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Originally from LabelName.TractionId.Original.URL

public final class LabelName_TractionId_Original_URL extends Tag {
    public LabelName_TractionId_Original_URL(Configuration configuration) {
        super(configuration);
    }

    /**
     * The link comes from the scope's current URL generator, so the result follows whichever
     * generator the scope holds.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            // getURL already returns a String, so there is no String.valueOf here and a null URL
            // is passed on as null.
            String retval = valueOf.getTractionId().getOriginal().getURL(scope.getCurrentUrlGenerator());
            write_if_not_null(out, retval);
        }
        catch (NullPointerException e) {
            // Any NullPointerException is reported as a missing object, whether it comes from a
            // null link in the chain or from inside getURL.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            // The error is logged and swallowed, so rendering of the template continues.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
