package com.bralatix.sdk.feed;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.config.ServerConfiguration;

/**
 * <p>This is the connector to the feed manager of the current server and classes requiring access to the
 * RSS/Atom feed management functionality use it.</p>
 */
public abstract class FeedManager {

    /**
     * Each call asks the current server configuration's factory, so the manager follows whichever
     * server is configured.
     */
    public static final FeedManager getInstance() {
        return ServerConfiguration.getInstance().getSdkFactory().getFeedManager();
    }
    
    public abstract FeedSet getFeeds(Context context) throws AuthenticationException;

    /**
     * Narrows the feeds to one project; both overloads may fail when the context cannot be
     * authenticated.
     */
    public abstract FeedSet getFeeds(Context context, Project project) throws AuthenticationException;

}
