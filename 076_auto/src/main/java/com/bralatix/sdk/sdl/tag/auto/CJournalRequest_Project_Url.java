/*
 * Writes the project URL of the current journal request, built by getUrl from the scope's current
 * URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** {@code [?current-journal-request/project/<b>url</b>]} */
public final class CJournalRequest_Project_Url extends Tag
{
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException
    {
        try {
            // Java evaluates the receiver, then the argument, then invokes: a null request throws
            // before the generator is fetched, while a null project throws only afterwards, when
            // getUrl is invoked.
            write_if_not_null(
                out, scope.getCurrentJournalRequest().getProject().getUrl(scope.getCurrentUrlGenerator()));
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
