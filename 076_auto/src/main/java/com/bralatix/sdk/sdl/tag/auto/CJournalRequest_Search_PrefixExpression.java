/*
 * Writes the prefix expression of the current journal request's search to out, with the same
 * failure handling as the sibling search tags.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** {@code [?current-journal-request/search/<b>prefix-expression</b>]} */
public final class CJournalRequest_Search_PrefixExpression extends Tag
{
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(
                out, scope.getCurrentJournalRequest().getSearch().getPrefixExpression());
        }
        catch (NullPointerException e) {
            // Covers a null request as well as a null search; both surface as the same
            // NullPointerException.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
