package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Provides a URL that will force AJAX _diff command to be used.
 */
public class DiffPrevUrl extends Tag {
    public DiffPrevUrl(Configuration config) {
        super(config);
    }


    /**
     * Prints a URL for the AJAX rendering of the previous version of this
     * entry, if there is one. If no previous versions, prints nothing.
     */
    public void eval(Scope scope, PrintWriter out) throws IOException {
        Entry entry = scope.getCurrentEntry();
        TractionId[] history = entry.getEditHistory();
        TractionId prev = null, current = entry.getTractionId();
        boolean sawCurrent = false;

        //
        // walking the edit history backwards, find the first visible entry
        // that precedes the current entry.

        for (int i = (history.length - 1); i >= 0; i--) {
            // Walks from newest to oldest, so the first visible version after finding the current
            // one is its nearest visible predecessor.
            if (history[i].equals(current)) {
                sawCurrent = true;
            } else if (sawCurrent && i >= 0) {
                prev = history[i];
                if (!prev.isVisible(scope.getContext())) {
                    prev = null;
                    continue;
                } else {
                    break;
                }
            }

        }

        //
        // Generate url
        //
        if (prev != null) {
            // Arguments run older then newer, matching the order used for the next-version URL.
            out.print(scope.getCurrentUrlGenerator().diff(prev, current));
        }

    }
}
