/*
 * Writes the DOM id of the traction ID that belongs to the scope's current LabelName. A failure in
 * that lookup is logged as a warning, and nothing is written.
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
 *  description: Displays the unique DOM id for the traction ID.
 *@end
 */
public final class LabelName_TractionId_DomId
extends Tag
{
    public LabelName_TractionId_DomId(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, scope.getVariable("current.LabelName", LabelName.class).getTractionId().getDomId());
        }
        catch(NullPointerException exception) {
            // A null at any step of the lookup chain lands here. NullPointerException is a
            // RuntimeException, so this catch must come before the broader one or the code will
            // not compile.
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }
    }
}
