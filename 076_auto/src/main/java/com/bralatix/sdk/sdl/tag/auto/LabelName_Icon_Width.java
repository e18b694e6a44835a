/*
 * Writes the pixel width of the icon belonging to the scope's current.LabelName, fetching the icon
 * for the current journal request and turning the width into text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the width of the label name's icon in pixels.
 *@end
 */
public final class LabelName_Icon_Width
extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, String.valueOf(((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getIcon(scope.getCurrentJournalRequest()).getWidth()));
        }
        catch(NullPointerException exception) {
            // A missing label name or icon raises a NullPointerException, which is only logged, so
            // nothing is written.
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
