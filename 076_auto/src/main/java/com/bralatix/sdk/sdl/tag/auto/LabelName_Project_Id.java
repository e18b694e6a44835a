/*
 * Writes the identifier of the project that owns the scope's current.LabelName, converted to text
 * with String.valueOf before it is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the label name's project's unique identifier.
 *@end
 */
public final class LabelName_Project_Id
extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, String.valueOf(((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getProject().getId()));
        }
        catch(NullPointerException exception) {
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            // Other runtime failures, for example a ClassCastException when the stored variable is
            // not a LabelName, are logged with a generic message and eval returns normally.
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
