package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Convenience tag that makes it easy to set up navigation between the versions of an Entry: to the original version,
 * to the previous and next versions, and to the most recent version.
 * </p>
 * <p>
 * This tag expects to be hosted within the context of a single Entry, and sets the variables url.original, url.prev,
 * url.next and url.current in a child scope that can be used by its child elements to push out traversal links.
 * </p>
 */
public final class EntryVersionNavigator extends Tag {

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        Entry cur = scope.getCurrentEntry();
        if (cur == null) {
            logMissingObjectWarning(scope, Entry.class);
        } else {
            TractionId curId = cur.getTractionId();

            // Assumes the history is never empty and runs oldest to newest: index 0 becomes
            // url.original and the last index url.current.
            final TractionId[] history = cur.getHistoryIds().toArray(TractionId[]::new);

            TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
            String url_original = urlgen.exactEntry(history[0]);
            String url_current = urlgen.exactEntry(history[history.length - 1]);

            String url_prev = null;
            String url_next = null;

            // If the current id is absent from the history, url.prev and url.next both stay null
            // while url.original and url.current are still set.
            for (int i = 0; i < history.length; i++) {
                if (curId.equals(history[i])) {

                    // For a history of three ids with the current at index 0, url.prev stays null
                    // and url.next points at index 1.
                    if (i - 1 >= 0) {
                        url_prev = urlgen.exactEntry(history[i - 1]);
                    }

                    if (i + 1 < history.length) {
                        url_next = urlgen.exactEntry(history[i + 1]);
                    }
                    break;
                }
            }

            // Variables go into a child scope so they are visible only to this tag's children.
            Scope s = scope.create(this);
            s.setVariable("url.original", url_original);
            s.setVariable("url.next", url_next);
            s.setVariable("url.prev", url_prev);
            s.setVariable("url.current", url_current);

            evalChildren(s, out);
        }
    }
}
