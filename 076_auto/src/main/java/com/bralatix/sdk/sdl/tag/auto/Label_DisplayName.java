/*
 * Writes the display name of the scope's current label, fetched with getCurrentLabel instead of
 * the current.LabelName variable that the other tags read.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Originally from Label.DisplayName

public final class Label_DisplayName extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            String name;
            name = scope.getCurrentLabel().getDisplayName();
            write_if_not_null(out, name);
        }
        catch (NullPointerException e) {
            // Reached when getCurrentLabel returns null, and nothing is written.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
