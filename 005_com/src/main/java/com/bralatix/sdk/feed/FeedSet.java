package com.bralatix.sdk.feed;

/**
 * <p>This is the top level interface for a set of feeds available for use. It provides
 * the feeds and a way of retrieving a single matching feed.</p>
 */
public interface FeedSet {

    public Feed[] getFeeds();
    
    /**
     * Accepts either a feed id or a role as the lookup key.
     */
    public Feed getFeed(String idOrRole);
    
}
