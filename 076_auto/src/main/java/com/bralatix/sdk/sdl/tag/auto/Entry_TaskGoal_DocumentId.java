package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {@literal
 * The ID of the document that this task is currently tracking.
 *           If it is different from Task.DocumentID, then 
 *           The document is substituted, either through check-in or with a version-
 *           specific static URL.
 *         }
 * <br><i>Value Type:</i> String
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_TaskGoal_DocumentId extends Tag {

    /**
     * Output the ID of the document that this task is currently tracking. If it
     * is different from getDocumentId, then The document is substituted,
     * either through check-in or with a version-specific static URL.
     *
     * @param scope The current scope
     * @param out The output stream
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            // Passed without String.valueOf, so a null ID is skipped by the null check.
            write_if_not_null(out, scope.getCurrentEntry().getTaskGoal(
                    scope.getCurrentJournalRequest()).getDocumentId());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            // Other runtime failures are logged and leave the output empty.
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }

}
