/*
 * Conditional scope tag that is true only when a feed set can be loaded and it holds the feed
 * named by the id attribute. On success that feed becomes the current Feed in the scope, where
 * nested tags such as the feed entries loop read it. The feed set is server-level unless the
 * project attribute names a valid project; load failures and a blank id are logged and make the
 * tag false.
 */
package com.bralatix.sdk.feed.input.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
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

public class FeedTag extends BooleanScopeTag {
  public static final String ATTR_ID = "id";
  public static final String ATTR_PROJECT = "project";

  public FeedTag( Configuration config ) {
    super( config );
  }

  @Override
  public final boolean isTrue( final Scope scope ) {
    final FeedSet feeds = getFeedSet( scope );
    if ( feeds == null ) {
      return false;
    }

    final Feed feed = getFeed( scope, feeds );
    if ( feed == null ) {
      return false;
    }

    scope.setCurrent( Feed.class, feed );

    return true;
  }

  protected FeedSet getFeedSet( final Scope scope ) {
    final FeedManager feedManager = ServerConfiguration.getInstance().getFeedManager();

    final Project project = getProject( scope );

    // A blank project attribute and a name that does not give a valid project both land here and
    // fall back to the server-level feeds.
    if ( project == null ) {
      try {
        return feedManager.getFeeds( scope.getContext() );
      } catch ( AuthenticationException e ) {
        logWarning( scope, e, "Failed to load server-level FeedSet" );
        return null;
      }
    }

    try {
      return feedManager.getFeeds( scope.getContext(), project );
    } catch ( AuthenticationException e ) {
      logWarning( scope, e, "Failed to load FeedSet for " + project );
      return null;
    }
  }

  protected Project getProject( final Scope scope ) {
    final Context context = scope.getContext();
    // The attribute may hold either a project id or a project name.
    final String projName = getAttributeValue( ATTR_PROJECT, scope );
    if ( StringUtils.isNotBlank( projName ) ) {
      final Project project = context.getSdkFactory().createProjectFromIdOrName( projName );
      if ( project.isValid() ) {
        return project;
      }
    }
    return null;
  }

  protected Feed getFeed( final Scope scope, final FeedSet feedSet ) {
    // A null default means a missing id is caught by the blank check, which logs a
    // ConfigurationException.
    final String feedId = getAttributeValue( ATTR_ID, scope, null );
    if ( StringUtils.isBlank( feedId ) ) {
      logWarning( scope, new ConfigurationException( "No feed ID." ), "Can't retrieve a feed from " + feedSet );
      return null;
    }
    // A null result, when the set has no feed with this id, makes isTrue return false.
    return feedSet.getFeed( feedId );
  }
}
