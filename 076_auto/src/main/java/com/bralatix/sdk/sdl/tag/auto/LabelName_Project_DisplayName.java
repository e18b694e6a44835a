/*
 * Writes the display name of the project that owns the scope's current.LabelName, following
 * LabelName to Project in one chained expression.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the label name's project's display name.
 *@end
 */
public final class LabelName_Project_DisplayName
extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, ((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getProject().getDisplayName());
        }
        catch(NullPointerException exception) {
            // Because the chain dereferences twice, both a null label name and a null project land
            // in this handler.
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
