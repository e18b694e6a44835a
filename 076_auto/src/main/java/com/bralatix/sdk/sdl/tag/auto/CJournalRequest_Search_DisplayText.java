/*
 * Writes the display text of the current journal request's search.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** {@code [?current-journal-request/search/<b>display-text</b>]} */
public final class CJournalRequest_Search_DisplayText extends Tag
{
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(
                out, scope.getCurrentJournalRequest().getSearch().getDisplayText());
        }
        catch (NullPointerException e) {
            // Reached when either the request or its search object is null; a request whose search
            // is null therefore writes nothing and only logs.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
