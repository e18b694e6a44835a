/*
 * Writes the comment count of the current entry's goal for the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_EntryGoal_CommentCount
extends Tag
{
    public final
    void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try {
            // The count is passed to write_if_not_null as text, so an int 12 becomes "12".
            write_if_not_null(
                out, String.valueOf(
                scope.getCurrentEntry()
                .getEntryGoal(scope.getCurrentJournalRequest())
                .getCommentCount()));
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
    }
}
