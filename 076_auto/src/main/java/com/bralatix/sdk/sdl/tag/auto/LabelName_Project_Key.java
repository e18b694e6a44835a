/*
 * Writes the key of the project that owns the scope's current.LabelName.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the label name's project's abbreviated name.
 *@end
 */
public final class LabelName_Project_Key
extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, ((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getProject().getKey());
        }
        catch(NullPointerException exception) {
            // A null label name or a null project both raise a NullPointerException in the chained
            // call and are logged here as a missing object, so nothing is written for this tag.
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
