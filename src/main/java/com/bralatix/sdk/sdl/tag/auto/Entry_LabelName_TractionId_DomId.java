/*
 * Writes the DomId of the current entry's label-name traction id to the output through
 * write_if_not_null; runtime failures while resolving or writing it are logged instead of
 * propagated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_LabelName_TractionId_DomId extends Tag
{
    public Entry_LabelName_TractionId_DomId(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        // NullPointerException must be caught before RuntimeException because it is a subclass; in
        // the other order the second catch would be unreachable and the class would not compile.
        try
        {
            write_if_not_null(out, scope.getCurrentEntry().getLabelName().getTractionId().getDomId());
        } catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
