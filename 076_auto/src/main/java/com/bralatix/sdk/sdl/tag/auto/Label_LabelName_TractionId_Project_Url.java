/*
 * Writes the URL of the project reached from the current label's name and traction id, built with
 * the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Project.Url on TractionId on LabelName on Label(label)
public final class Label_LabelName_TractionId_Project_Url extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            write_if_not_null(out, ((scope.getCurrentLabel()).getLabelName()).getTractionId().getProject().getUrl(scope.getCurrentUrlGenerator()));
        } catch (NullPointerException e) {
            // The NullPointerException handler has to come before the RuntimeException one because
            // it is a subclass; Java rejects the reverse order.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
