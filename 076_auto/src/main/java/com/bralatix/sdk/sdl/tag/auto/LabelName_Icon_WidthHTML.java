package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the value for the HTML "width" attribute for the label name's icon (e.g.,
    "width=\"25\"").
 *@end
 */
public final class LabelName_Icon_WidthHTML
extends Tag
{
    /**
     * Writes the icon's ready-made width attribute text without building it here. A null label,
     * request or icon is logged as a missing object instead of failing the page.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, ((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getIcon(scope.getCurrentJournalRequest()).getWidthHTML());
        }
        catch(NullPointerException exception) {
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
