package com.bralatix.sdk.feed.input.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.feed.input.FeedManager;
import com.bralatix.sdk.feed.input.FeedSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.bralatix.sdk.view.ViewCompleteException;

/**
 * &lt;feeds&gt;<br>
 * 
 * Sets the variable 'current.Feed' for each feed returned by the configured FeedManager.
 */
public final class FeedsTag extends SimpleIteratorLoopTag<Feed> {

    // Modify the current scope:
    //   current.Feed - The Feed being used.
    
    @Override
    protected void modifyScope(Scope aScope, Iterable<? extends Feed> sortedSet, Feed t, int i) {
        // Overwritten on each iteration with the feed being looped over.
        aScope.setVariable("current.Feed", t);
    }
    
    /**
     * @throws ViewCompleteException If authentication fails; a login prompt is sent first.
     */
    @Override
    protected Iterable<? extends Feed> getValues(Scope originalScope,
            Scope localScope) {
        
        // Always uses the server-level FeedSet. This tag has no project attribute.
        FeedManager feedManager = ServerConfiguration.getInstance().getFeedManager();
        FeedSet feedSet;
        try {
            feedSet = feedManager.getFeeds(originalScope.getContext());
            
        } catch (AuthenticationException e) {
            // The login prompt is sent first. Then ViewCompleteException ends rendering of the
            // view.
            TractionSecurityException.sendLoginPrompt(e, originalScope.getContext());
            throw new ViewCompleteException();
        }
        
        // Assumes the FeedManager returns a non-null FeedSet when no exception is thrown.
        return feedSet.getFeeds();
    }

    
}
