/*
 * Writes the Entry value of the current entry's label-name traction id as text, logging instead of
 * throwing when a link in the chain is missing or evaluation fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_LabelName_TractionId_Entry extends Tag
{
    public Entry_LabelName_TractionId_Entry(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // The result of getEntry goes through String.valueOf before reaching
            // write_if_not_null, whereas the DomId tag passes getDomId's result unchanged.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getLabelName().getTractionId().getEntry()));
        } catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
