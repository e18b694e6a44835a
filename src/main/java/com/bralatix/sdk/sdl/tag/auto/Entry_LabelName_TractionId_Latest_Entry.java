/*
 * Writes the Entry value of the latest object reached through the current entry's label-name
 * traction id, converted with String.valueOf, logging failures rather than throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_LabelName_TractionId_Latest_Entry extends Tag
{
    public Entry_LabelName_TractionId_Latest_Entry(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // A null anywhere from getCurrentEntry through getLatest throws before String.valueOf
            // runs, and the NullPointerException handler below receives it.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getLabelName().getTractionId().getLatest(scope.getContext()).getEntry()));
        } catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
