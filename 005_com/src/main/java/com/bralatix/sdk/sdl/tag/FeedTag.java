/*
 * Finds the feed named by the id attribute and stores it as current.Feed, returning true only when
 * it is found; the feed set comes from the named project when the project attribute is non-empty,
 * otherwise from the context.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.feed.Feed;
import com.bralatix.sdk.feed.FeedManager;
import com.bralatix.sdk.feed.FeedSet;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

public class FeedTag extends BooleanScopeTag {
    public FeedTag(Configuration config) {
        super(config);
    }


  @Override
  public boolean isTrue(Scope scope) {
    boolean ret = false;
    Context context = scope.getContext();
    FeedManager feedManager = FeedManager.getInstance();
    FeedSet set = null;
    String id = getAttributeValue(ATTR_ID, scope, null);
    if (id != null) {
      try {
        String project = getAttributeValue(ATTR_PROJECT, scope, null);
        if (project != null && project.length() > 0) {
          Project p = context.getSdkFactory().createProject(context, project);
          // An invalid project leaves the set null, so the tag is false rather than falling back
          // to the context's feeds.
          if (p.isValid()) {
            set = feedManager.getFeeds(context, p);
          }
        }
        else {
          set = feedManager.getFeeds(context);

        }
      }
      catch (AuthenticationException e) {
        // Authentication failure is only logged; set stays null and the tag returns false.
        Debug.feed.printStackTrace(e);
      }
      if (set != null) {
        Feed feed = set.getFeed(id);
        if (feed != null) {
          scope.setVariable("current.Feed", feed);
          ret = true;
        }
      }
    }
    return ret;
  }
  
  public static final String ATTR_ID = "id";
  public static final String ATTR_PROJECT = "project";

}
