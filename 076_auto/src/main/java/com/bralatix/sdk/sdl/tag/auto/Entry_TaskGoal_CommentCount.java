package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {@literal
 * The number of comments contained on a document.  This number includes only
 *           the OPEN word documents that have been commented
 *           on.  Note that the hasComments
 *           list will include comments for closed documents.
 *         }
 * <br><i>Value Type:</i> String
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_TaskGoal_CommentCount extends Tag {

    /**
     * Output the number of comments contained on a document. This number includes
     * only the OPEN word documents that have been commented on.
     * <p/><b>Note:</b> that the hasComments list will include comments for closed documents.
     *
     * @param scope The current scope
     * @param out The output stream
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            // Missing entry or task goal writes nothing, so an empty output differs from a count
            // of 0.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getTaskGoal(
                    scope.getCurrentJournalRequest()).getCommentCount()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            // Other runtime failures are logged and leave the output empty.
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }

}
