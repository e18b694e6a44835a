package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {@literal
 * The document display ID of the document that this task is 
 *           currently tracking.   This ID provides a lightweight way to detect 
 *           version changes in external systems and 
 *           HTML links.  All it does is check for equality for documents of the
 *           same type, so it may only be good for caching and client-side image
 *           checking. The document title is included as part of this ID, but it is not
 *           currently possible to detect a change to the document title with this property.
 *         }
 * <br><i>Value Type:</i> String
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_TaskGoal_DocumentDisplayId extends Tag {

    /**
     * Output the document display ID of the document that this task is currently
     * tracking. This ID provides a lightweight way to detect version changes in
     * external systems and HTML links. All it does is check for equality for
     * documents of the same type, so it may only be good for caching and
     * client-side image checking. The document title is included as part of
     * this ID, but it is not currently possible to detect a change to the
     * document title with this property.
     *
     * @param scope The current scope
     * @param out The output stream
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            // Passed without String.valueOf, so a null display ID writes nothing instead of the
            // text "null".
            write_if_not_null(out, scope.getCurrentEntry().getTaskGoal(
                    scope.getCurrentJournalRequest()).getDocumentDisplayId());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            // Other runtime failures are logged and leave the output empty.
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }

}
