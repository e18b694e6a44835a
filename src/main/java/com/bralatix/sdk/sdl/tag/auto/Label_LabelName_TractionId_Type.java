/*
 * Writes the current label's traction id type as text, reached through its label name; no scope
 * context is passed to the lookup.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Type on TractionId on LabelName on Label(label)
public final class Label_LabelName_TractionId_Type extends Tag
{
    public Label_LabelName_TractionId_Type(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            write_if_not_null(out, String.valueOf(((scope.getCurrentLabel()).getLabelName()).getTractionId().getType()));
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
