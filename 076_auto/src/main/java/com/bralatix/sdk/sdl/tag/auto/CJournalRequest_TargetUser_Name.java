/*
 * Writes the name of the current journal request's target user; a null request or user, or any
 * runtime exception, is logged and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** {@code [?current-journal-request/target-user/<b>name</b>]} */
public final class CJournalRequest_TargetUser_Name extends Tag
{
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(out, scope.getCurrentJournalRequest().getTargetUser().getName());
        }
        catch (NullPointerException e) {
            // The exception goes to logMissingObjectWarning together with the scope.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
