package com.bralatix.sdk.feed.input;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;

/**
 * Factory/registry for loading and getting FeedSets.
 * 
 */
public abstract class FeedManager {

    /**
     * Called by the application to retrieve a FeedSet for a project.
     * 
     * @param context
     * @param project
     * @return Returns a list of Feed objects that can be used to get each feed
     *         object.
     * @throws AuthenticationException Authentication failure getting the FeedSet, which should
     * prompt the user to log in.
     * @throws MessageException If the method can't handle the invocation but another FeedManager might.
     * 
     *
     */
    public abstract FeedSet getFeeds(Context context, Project project) throws AuthenticationException, MessageException;
    
    /**
     * Called by the application to retrieve a FeedSet for the server and all projects.
     * 
     * @param context
     * @return Returns a list of Feed objects that can be used to get each feed
     *         object.
     * @throws AuthenticationException Authentication failure getting the FeedSet, which should
     * prompt the user to log in.
     * 
     * 
     *
     */
    public abstract FeedSet getFeeds(Context context) throws AuthenticationException;
    
}
