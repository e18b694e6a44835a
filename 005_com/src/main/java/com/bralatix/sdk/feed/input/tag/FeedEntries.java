package com.bralatix.sdk.feed.input.tag;

import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.feed.input.FeedEntry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

/**
 * &lt;feed_entries&gt;<br>
 * 
 * Sets the variable 'current.FeedEntry' for each entry in the feed held in 'current.Feed',
 * as defined by the &lt;feed&gt; tag.
 * 
 */
public class FeedEntries extends SimpleIteratorLoopTag<FeedEntry> {

    // Modify the current scope:
    //   current.FeedEntry - The FeedEntry.
    
    @Override
    protected void modifyScope(Scope localScope, Iterable<? extends FeedEntry> sortedSet, FeedEntry t, int loopCount) {
        // Overwritten on each pass, so child tags always see the entry for the current iteration.
        localScope.setVariable("current.FeedEntry", t);
    }
    
    /**
     * Reads the feed from the original scope, where an enclosing feed tag has stored it.
     */
    @Override
    protected Iterable<? extends FeedEntry> getValues(Scope originalScope, Scope localScope) {
        Feed feed = originalScope.getVariable("current.Feed", Feed.class);
        // Without an enclosing feed tag, a warning is logged and null is returned. That null means
        // there is nothing to iterate over.
        if (feed == null) {
            logMissingObjectWarning(originalScope, Feed.class);
            return null;
        }

        return feed.getEntries();
    }
    
}
