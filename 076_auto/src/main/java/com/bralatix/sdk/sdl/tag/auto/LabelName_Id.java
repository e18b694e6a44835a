/*
 * Writes the local identifier of the label name stored in the scope under current.LabelName,
 * converted to text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the local identifier for the label name.
 *@end
 */
public final class LabelName_Id
extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, String.valueOf(((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getId()));
        }
        catch(NullPointerException exception) {
            // This catch must stay ahead of the RuntimeException one, because Java rejects a catch
            // for a subclass placed after a catch for its superclass.
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
