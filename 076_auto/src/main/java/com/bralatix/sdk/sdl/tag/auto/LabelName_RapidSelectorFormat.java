package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the additional text after the label name. This is meant to be used by the
    Rapid Selector to filter on the label's name.
 *@end
 */
public final class LabelName_RapidSelectorFormat
extends Tag
{
    /**
     * Writes the extra text shown after the label name, which the Rapid Selector filters on. A
     * missing label is logged as a missing object, and the output is left empty.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, ((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getRapidSelectorFormat());
        }
        catch(NullPointerException exception) {
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
