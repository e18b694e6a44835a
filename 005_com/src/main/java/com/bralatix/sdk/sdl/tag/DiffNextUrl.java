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
public class DiffNextUrl extends Tag {
    public DiffNextUrl(Configuration config) {
        super(config);
    }


    /**
     * Prints a URL for the AJAX rendering of the next version, 
     * if there is one.
     * If there aren't any more newer versions, prints nothing.
     */
    public void eval(Scope scope, PrintWriter out) throws IOException {
        Entry entry = scope.getCurrentEntry();
        TractionId[] history = entry.getEditHistory();
        TractionId next = null, current = entry.getTractionId();
        boolean sawCurrent = false;
        
        //
        // find the first visible entry that follows the current entry
        // in the edit history.
        
        for (int i=0;i<history.length;i++) {
            // Versions before the current one are skipped; invisible versions after it are passed
            // over until a visible one is found.
            if (history[i].equals(current)) {
                sawCurrent = true;
            } else if (sawCurrent) {
                next = history[i];
                if (!next.isVisible(scope.getContext())) {
                    next = null;
                    continue;
                } else {
                    break;
                }
            }
        }
        
        //
        // Generate url
        //
        if (next != null) {
            // Prints nothing when the current entry is last in the history or no later version is
            // visible.
            out.print(scope.getCurrentUrlGenerator().diff(current, next));
        }
    }
}
