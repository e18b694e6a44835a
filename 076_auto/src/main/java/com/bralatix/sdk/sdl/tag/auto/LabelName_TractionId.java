/*
 * Writes the traction ID of the scope's current.LabelName as text, using String.valueOf, which
 * calls the ID object's toString.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the traction ID for the label name.
 *@end
 */
public final class LabelName_TractionId
extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            // For a null traction ID, String.valueOf returns the four-character text null instead
            // of throwing, so that case skips the missing-object warning.
            write_if_not_null(out, String.valueOf(((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getTractionId()));
        }
        catch(NullPointerException exception) {
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
