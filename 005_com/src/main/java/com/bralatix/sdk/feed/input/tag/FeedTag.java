package com.bralatix.sdk.feed.input.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.feed.input.FeedManager;
import com.bralatix.sdk.feed.input.FeedSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import org.apache.commons.lang3.StringUtils;

/**
 * Condition tag. It is true only when both the FeedSet and the feed identified by 'id' load, and
 * only then is current.Feed set.
 */
public class FeedTag extends BooleanScopeTag {
    
    /** ID of the feed to retrieve */
    public static final String ATTR_ID = "id";
    
    /** Project whose FeedSet is used. If not supplied, the server-level FeedSet is used. */
    public static final String ATTR_PROJECT = "project";
    
    @Override
    public final boolean isTrue(Scope localScope) {
        // A null FeedSet means loading failed and a warning was already logged, so the condition
        // is false.
        FeedSet feedSet = getFeedSet(localScope);
        if (feedSet == null) {
            return false;
        }

        // This is also null when the id is blank or the feed is not found.
        Feed feed = getFeed(localScope, feedSet);
        if (feed == null) {
            return false;
        }

        // Set the Feed as a variable in scope:
        localScope.setVariable("current.Feed", feed);
        
        return true;
    }

    /**
     * Retrieves the FeedSet to search using the 'project' attribute. Without a valid
     * 'project' attribute, the server-level FeedSet is used. Null if loading fails.
     */
    protected FeedSet getFeedSet(Scope localScope) {
        // The FeedManager comes from the server-wide configuration, not from the current project.
        ServerConfiguration serverConfig = ServerConfiguration.getInstance();
        FeedManager feedManager = serverConfig.getFeedManager();
        
        Project project = getProject(localScope);
        // A missing, blank or invalid project falls back to the server-level FeedSet. It does not
        // fail.
        if (project == null) {
            try {
                return feedManager.getFeeds(localScope.getContext());
            } catch (AuthenticationException e1) {
                logWarning(localScope, e1, "Failed to load server-level FeedSet");
                return null;
            }
        }
        else {
            try {
                return feedManager.getFeeds(localScope.getContext(), project);
            } catch (AuthenticationException e1) {
                logWarning(localScope, e1, "Failed to load FeedSet for " + project);
                return null;
            }
        }
    }

    /**
     * Returns the project named by the 'project' attribute.  If no 'project'
     * is supplied in the tag's attributes, or it isn't valid, then null is returned.
     */
    protected Project getProject(Scope localScope) {
        Context aCtx = localScope.getContext();
        String projValue = getAttributeValue(ATTR_PROJECT, localScope);
        // A blank value skips the factory call altogether.
        if (StringUtils.isNotBlank(projValue)) {
            Project project = aCtx.getSdkFactory().createProjectFromIdOrName(aCtx, projValue);
            // The project may be given by id or by name. Any value that does not resolve to a
            // valid project returns null.
            if (project.isValid()) {
                return project;
            }
        }
        
        return null;
    }
    
    /**
     * Retrieves the feed using the FeedSet.
     */
    protected Feed getFeed(Scope localScope, FeedSet feedSet) {
        String id = getAttributeValue(ATTR_ID, localScope, null);
        // A missing id is reported as a configuration problem, and the tag evaluates to false.
        if (StringUtils.isBlank(id)) {
            logWarning(localScope, new ConfigurationException("No feed ID."), "Can't retrieve a feed from " + feedSet);
            return null;
        }
        
        return feedSet.getFeed(id);
    }
    
}
