package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {@literal
 * The ID of the document that is the current published
 *           document.  This will be the same as the CurrentDraftID for content tasks.
 *         }
 * <br><i>Value Type:</i> String
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_TaskGoal_CurrentPublishedId extends Tag {

    /**
     * Output the ID of the document that is the current published document.
     * This will be the same as the CurrentDraftID for content tasks.
     *
     * @param scope The current scope
     * @param out The output stream
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            // String.valueOf turns a null ID into the text "null"; a missing entry or goal writes
            // nothing.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getTaskGoal(
                    scope.getCurrentJournalRequest()).getCurrentPublishedId()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }

}
