package com.bralatix.sdk.feed.input;

/**
 * A set of feeds. Can be used to retrieve 'Feed' objects.
 */
public interface FeedSet {

    /**
     * Returns the feed with the given id.
     * @param id
     * @return The feed with the given ID from this feedset, or null if one is not found.
     */
    Feed getFeed(String id);
    
    /**
     * Returns all the feeds contained by this FeedSet.
     * 
     * @return An Iterable over Feed objects.
     */
    Iterable<? extends Feed> getFeeds();
    
}
