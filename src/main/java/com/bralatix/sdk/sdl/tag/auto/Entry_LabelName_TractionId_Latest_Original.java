/*
 * Writes, as text, whatever getOriginal returns for the latest item that the scope's context
 * selects, reached from the current entry through its label name and traction ID.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_LabelName_TractionId_Latest_Original extends Tag
{
    public Entry_LabelName_TractionId_Latest_Original(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // String.valueOf turns whatever getOriginal returns into text, while a null link
            // earlier in the chain writes nothing at all.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getLabelName().getTractionId().getLatest(scope.getContext()).getOriginal()));
        } catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e)
        {
            // Runtime errors other than a null link, including any thrown by getOriginal, are
            // logged as unexpected and leave the output as it was.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
