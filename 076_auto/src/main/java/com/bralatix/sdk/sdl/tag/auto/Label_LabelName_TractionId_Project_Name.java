/*
 * Writes the name of the project reached from the current label through its label name and
 * traction id, or logs a warning when any step of that chain fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Project.Name on TractionId on LabelName on Label(label)
public final class Label_LabelName_TractionId_Project_Name extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            write_if_not_null(out, ((scope.getCurrentLabel()).getLabelName()).getTractionId().getProject().getName());
        } catch (NullPointerException e) {
            // A null at any link, from the current label to the project, lands here and nothing is
            // written.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
