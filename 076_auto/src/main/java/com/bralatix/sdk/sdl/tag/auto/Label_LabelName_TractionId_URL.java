/*
 * Writes the URL of the traction id reached from the current label's name, built with the scope's
 * current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// URL on TractionId on LabelName on Label(label)
public final class Label_LabelName_TractionId_URL extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            write_if_not_null(out, ((scope.getCurrentLabel()).getLabelName()).getTractionId().getURL(scope.getCurrentUrlGenerator()));
        } catch (NullPointerException e) {
            // A missing label, label name or traction id ends here with a logged warning and no
            // output.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
