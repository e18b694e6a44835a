/*
 * Writes the local display name of the scope's current.LabelName, resolved against the current
 * journal request taken from the same scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the label name's local display name.
 *@end
 */
public final class LabelName_LocalDisplayName
extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, ((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getLocalDisplayName(scope.getCurrentJournalRequest()));
        }
        catch(NullPointerException exception) {
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            // Any other runtime failure is logged with a generic message instead of stopping the
            // template; an IOException is not caught here and propagates to the caller.
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
