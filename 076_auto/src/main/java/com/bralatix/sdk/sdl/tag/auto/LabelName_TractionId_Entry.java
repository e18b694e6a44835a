/*
 * Writes the entry of the traction ID attached to the scope's current.LabelName, converted to text
 * with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the traction ID entry.
 *@end
 */
public final class LabelName_TractionId_Entry
extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, String.valueOf(((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getTractionId().getEntry()));
        }
        catch(NullPointerException exception) {
            // A null label name or traction ID throws in the chain and is logged here as a missing
            // object, leaving this tag's output empty.
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
