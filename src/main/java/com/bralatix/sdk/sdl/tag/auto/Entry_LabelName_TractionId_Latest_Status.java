/*
 * Writes, as text, the status that the latest item reports for the scope's context, where that
 * item is itself picked by the same context from the current entry's label name traction ID.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_LabelName_TractionId_Latest_Status extends Tag
{
    public Entry_LabelName_TractionId_Latest_Status(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // getStatus takes the context just as getLatest does, both from scope.getContext(),
            // and any null link before getStatus writes nothing.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getLabelName().getTractionId().getLatest(scope.getContext()).getStatus(scope.getContext())));
        } catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e)
        {
            // Other runtime errors, such as one thrown by getStatus, land here and are logged as
            // unexpected, and nothing is written.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
