/*
 * Writes the Id of the current entry's label-name traction id as text produced by String.valueOf,
 * logging any runtime failure instead of propagating it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_LabelName_TractionId_Id extends Tag
{
    public Entry_LabelName_TractionId_Id(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getLabelName().getTractionId().getId()));
        } catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e)
        {
            // Only runtime exceptions are caught; an IOException raised while writing leaves
            // through the throws clause of eval.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
