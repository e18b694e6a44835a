/*
 * Writes the text form of the status, looked up in the scope's context, of the current label's
 * traction id reached through its label name.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Status on TractionId on LabelName on Label(label)
public final class Label_LabelName_TractionId_Status extends Tag
{
    public Label_LabelName_TractionId_Status(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            write_if_not_null(out, String.valueOf(((scope.getCurrentLabel()).getLabelName()).getTractionId().getStatus(scope.getContext())));
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
