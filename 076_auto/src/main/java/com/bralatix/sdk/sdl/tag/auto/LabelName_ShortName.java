/*
 * Writes the short name of the label name stored in the scope under current.LabelName.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the label name's short name, without the display name.
 *@end
 */
public final class LabelName_ShortName
extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, ((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getShortName());
        }
        catch(NullPointerException exception) {
            // A null result from the variable lookup passes through the cast unchanged and throws
            // at getShortName; it is logged as a missing object and nothing is written.
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
