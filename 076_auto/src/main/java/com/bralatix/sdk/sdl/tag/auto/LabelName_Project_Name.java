/*
 * Writes the full name of the project that owns the scope's current.LabelName, reached through
 * LabelName.getProject.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the label name's project's full name.
 *@end
 */
public final class LabelName_Project_Name
extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, ((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getProject().getName());
        }
        catch(NullPointerException exception) {
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            // This handler sits after the NullPointerException one, so missing objects get the
            // more specific warning and everything else gets the generic one.
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
