/*
 * Prints the sort order of the current journal request as the string String.valueOf produces for
 * it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** {@code [?current-journal-request/<b>sort-order</b>]} */
public final class CJournalRequest_SortOrder extends Tag
{
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException
    {
        try {
            // If getSortOrder returns an object, its toString decides the text, and a null object
            // prints as the word null rather than being skipped.
            write_if_not_null(out, String.valueOf(scope.getCurrentJournalRequest().getSortOrder()));
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
