/*
 * Writes the handle of the current journal request's target user, with missing objects and runtime
 * failures logged instead of written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** {@code [?current-journal-request/target-user/<b>handle</b>]} */
public final class CJournalRequest_TargetUser_Handle extends Tag
{
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, scope.getCurrentJournalRequest().getTargetUser().getHandle());
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            // Generic warning for runtime exceptions other than NullPointerException, which the
            // earlier handler already takes.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
