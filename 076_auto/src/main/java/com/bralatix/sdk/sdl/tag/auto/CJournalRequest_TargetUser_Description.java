/*
 * Writes the description of the current journal request's target user.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** {@code [?current-journal-request/target-user/<b>description</b>]} */
public final class CJournalRequest_TargetUser_Description extends Tag
{
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException
    {
        try {
            // Unlike the project description tag, no context is passed to getDescription here.
            write_if_not_null(
                out, scope.getCurrentJournalRequest().getTargetUser().getDescription());
        }
        catch (NullPointerException e) {
            // A request without a target user ends here, so nothing is written and a
            // missing-object warning is logged.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
