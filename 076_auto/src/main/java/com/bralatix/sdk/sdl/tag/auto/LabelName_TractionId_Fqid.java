/*
 * Writes the getFqid value of the traction ID attached to the scope's current.LabelName, turned
 * into text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the traction ID's fully qualified identifier.
 *@end
 */
public final class LabelName_TractionId_Fqid
extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, String.valueOf(((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getTractionId().getFqid()));
        }
        catch(NullPointerException exception) {
            // Reached when the label name or its traction ID is null, since both are dereferenced
            // before getFqid returns; the failure is logged and nothing is written.
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
