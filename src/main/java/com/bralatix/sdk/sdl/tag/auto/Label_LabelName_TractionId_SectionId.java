/*
 * Writes the section id of the current label's traction id, reached through its label name, to the
 * output; lookup failures are logged and write nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// SectionId on TractionId on LabelName on Label(label)
public final class Label_LabelName_TractionId_SectionId extends Tag
{
    public Label_LabelName_TractionId_SectionId(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            write_if_not_null(out, ((scope.getCurrentLabel()).getLabelName()).getTractionId().getSectionId());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
