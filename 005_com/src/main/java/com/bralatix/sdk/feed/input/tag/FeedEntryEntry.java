package com.bralatix.sdk.feed.input.tag;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.feed.input.FeedEntry;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

/**
 * &lt;feed_entry_entry&gt; Provides the Traction entry posted for the current feed entry,
 * if there is one. Relies on variables produced by &lt;feed_entries&gt;.
 */
public final class FeedEntryEntry extends Entries {

    
    /**
     * Always "single", because at most one posted entry exists per feed entry.
     */
    @Override
    protected final String getType(Scope originalScope) {
        return "single";
    }

    
    @Override
    protected final TractionId[] getTractionIds(Scope localScope) {
        // Set by the feed_entries loop. Outside that loop it is null, which logs a warning.
        FeedEntry feedEntry = localScope.getVariable("current.FeedEntry", FeedEntry.class);
        if (feedEntry == null) {
            logMissingObjectWarning(localScope, FeedEntry.class);
            return null;
        }
        
        // hasPost is checked before getPost, and a null post id is also treated as having no
        // entry.
        if (feedEntry.hasPost()) {
            TractionId id = feedEntry.getPost();
            if (id !=  null) {
                return new TractionId[] { id };
            }
        }
        // Null means there are no entry ids to show.
        return null;
    }
    
}
