/*
 * Exposes links to the current entry's versions to the tag's children. The first and last history
 * ids become url.original and url.current, and the ids on either side of the current entry's id
 * become url.prev and url.next. All four are exact-entry URLs from the scope's current generator.
 * They are set on a child scope, which is then passed to evalChildren.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class EntryVersionNavigator extends Tag{
    
    public EntryVersionNavigator(Configuration config) {
        super(config);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        final Entry cur = scope.getCurrentEntry();
        // With no current entry, nothing is rendered, children included.
        if (cur == null) {
            logMissingObjectWarning(scope, Entry.class);
            return;
        }
        
        final TractionId curId = cur.getTractionId();
        final TractionId[] history = cur.getHistoryIds().toArray(TractionId[]::new);
        final TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
        
        final String url_original = urlgen.exactEntry(history[0]);
        final String url_current = urlgen.exactEntry(history[history.length-1]);
        
        
        String url_prev = null;
        String url_next = null;
        
        // locate the current version and link its neighbours
        for(int i = 0; i < history.length; i++){
            // prev or next stays null when the current id sits at that end of the history or is
            // not found. For example, with three ids and the current one at index 0, prev is null
            // and next links to index 1.
            if(curId.equals(history[i])){
                if(i-1 >= 0)
                    url_prev = urlgen.exactEntry(history[i-1]);
                if(i+1 < history.length)
                    url_next = urlgen.exactEntry(history[i+1]);
                break;
            }
        }
        
        // The variables go on a child scope created for this tag, which the children below are
        // evaluated with.
        final Scope s = scope.create(this);
        s.setVariable("url.original", url_original);
        s.setVariable("url.next", url_next);
        s.setVariable("url.prev", url_prev);
        s.setVariable("url.current", url_current);

        
        
        evalChildren(s, out);
    }
    
}
