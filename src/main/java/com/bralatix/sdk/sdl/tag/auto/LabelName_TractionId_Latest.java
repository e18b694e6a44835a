/*
 * Prints the latest traction ID for the scope's current LabelName, found through getLatest with
 * the scope's context. Lookup failures are logged, and this method then writes nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *@sdl-tag
 *  description: Displays the traction ID for the current version of the label name.
 *@end
 */
public final class LabelName_TractionId_Latest
extends Tag
{
    public LabelName_TractionId_Latest(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            // String.valueOf renders the result with its toString, or as the text "null" when
            // getLatest returns null.
            write_if_not_null(out, String.valueOf(scope.getVariable("current.LabelName", LabelName.class).getTractionId().getLatest(scope.getContext())));
        }
        catch(NullPointerException exception) {
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            // Any other runtime error is logged with a generic message. The more specific
            // NullPointerException catch must stay above this one.
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
