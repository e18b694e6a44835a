/*
 * Writes the Fqid of the traction id reached through the current entry's label name, converted
 * with String.valueOf; failures along the chain are logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_LabelName_TractionId_Fqid extends Tag
{
    public Entry_LabelName_TractionId_Fqid(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // Because the chain is a single expression, a null at any of getCurrentEntry,
            // getLabelName or getTractionId throws before write_if_not_null is reached.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getLabelName().getTractionId().getFqid()));
        } catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
