/*
 * Writes the getId value of the traction ID attached to the scope's current.LabelName, as text via
 * String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the traction ID's unique numeric identifier.
 *@end
 */
public final class LabelName_TractionId_Id
extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            // This is the traction ID's own identifier, reached through getTractionId, not the
            // label name's local id written by the LabelName_Id tag.
            write_if_not_null(out, String.valueOf(((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getTractionId().getId()));
        }
        catch(NullPointerException exception) {
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
