package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {@literal
 * The number of attachments to the task.
 *         }
 * <br><i>Value Type:</i> String
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_TaskGoal_AttachmentCount extends Tag {

    /**
     * Output the number of attachments to the task.
     *
     * @param scope The current scope
     * @param out The output stream
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            // A missing entry or task goal writes nothing rather than 0.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getTaskGoal(
                    scope.getCurrentJournalRequest()).getAttachmentCount()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }

}
