/*
 * Writes the permalink of the project reached from the current label's name and traction id, built
 * with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Project.Permalink on TractionId on LabelName on Label(label)
public final class Label_LabelName_TractionId_Project_Permalink extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            // The generator is fetched from the scope on every call, so the link uses whichever
            // generator is current when the tag runs.
            write_if_not_null(out, ((scope.getCurrentLabel()).getLabelName()).getTractionId().getProject().getPermalink(scope.getCurrentUrlGenerator()));
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
