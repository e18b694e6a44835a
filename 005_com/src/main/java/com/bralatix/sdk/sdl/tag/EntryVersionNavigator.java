/*
 * Gives its child tags links to other versions of the current entry. From the entry's edit
 * history, it sets url.original from the first id and url.current from the last id. It then finds
 * the current id in that history to set url.prev and url.next. The children are evaluated in a new
 * scope that holds these four variables.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class EntryVersionNavigator extends Tag {
    public EntryVersionNavigator(Configuration config) {
        super(config);
    }


    public void eval(Scope role, PrintWriter out) throws IOException {
        Entry cur = role.getCurrentEntry();
        if ( cur == null )
            return;
        String url_original = null;
        String url_next = null;
        String url_prev = null;
        String url_current = null;

        TractionId curId = cur.getTractionId();
        TractionId[] history = cur.getEditHistory();
        TractionUrlGenerator urlgen = role.getCurrentUrlGenerator();
        // Index 0 of the history gives url.original, and the last index gives url.current,
        // whatever the current entry is.
        url_original = urlgen.exactEntry(history[0]);
        url_current = urlgen.exactEntry(history[history.length-1]);
        loop:
        for (int i=0;i<history.length;i++) {
            /**
             * Locate the current entry in the history
             */
            if (curId.equals(history[i])) {
                // At index 0 the previous URL stays null, and at the last index the next URL stays
                // null. If the current id is not in the history, both stay null. Example: with
                // three ids and the current entry at index 1, prev uses index 0 and next uses
                // index 2.
                if ((i-1) >= 0) {
                    url_prev = urlgen.exactEntry(history[i-1]);
                }
                if ((i+1) < history.length) {
                    url_next = urlgen.exactEntry(history[i+1]);
                }
                break loop;
            }
        }
        // The variables go into a child scope created for this tag, so they are set only for its
        // children.
        Scope s = role.create(this);
        s.setVariable("url.original", url_original);
        s.setVariable("url.next", url_next);
        s.setVariable("url.prev", url_prev);
        s.setVariable("url.current", url_current);
        evalChildren(s, out);
    }
}
