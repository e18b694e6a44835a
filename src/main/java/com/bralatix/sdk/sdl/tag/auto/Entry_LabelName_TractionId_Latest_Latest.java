/*
 * Calls getLatest twice in a row, first on the current entry's label-name traction id and then on
 * the object that returns, and writes the final result as String.valueOf text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_LabelName_TractionId_Latest_Latest extends Tag
{
    public Entry_LabelName_TractionId_Latest_Latest(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // Each getLatest call receives the scope's context; a null from the first one throws
            // on the second call and goes to the missing-object handler.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getLabelName().getTractionId().getLatest(scope.getContext()).getLatest(scope.getContext())));
        } catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
