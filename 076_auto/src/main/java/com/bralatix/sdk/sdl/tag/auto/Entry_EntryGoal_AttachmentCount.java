/*
 * Writes how many attachments the goal of the current entry has under the current journal request,
 * converting the count to text first.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_EntryGoal_AttachmentCount
extends Tag
{
    public final
    void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try {
            write_if_not_null(
                out, String.valueOf(
                scope.getCurrentEntry()
                .getEntryGoal(scope.getCurrentJournalRequest())
                .getAttachmentCount()));
        } catch (NullPointerException x) {
            // Also covers a null scope, because the very first call, scope.getCurrentEntry(),
            // would then throw.
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
    }
}
