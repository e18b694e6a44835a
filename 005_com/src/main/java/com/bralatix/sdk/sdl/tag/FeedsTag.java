package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.feed.Feed;
import com.bralatix.sdk.feed.FeedManager;
import com.bralatix.sdk.feed.FeedSet;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Loops over the feeds, setting the {@code current.Feed} variable to the current
 * feed in each iteration.
 *
 */
public class FeedsTag extends LoopTag {
    public FeedsTag(Configuration config) {
        super(config);
    }


  /**
   * Retrieves the feeds based on context, and sets each current feed into
   * the scope, under the {@code current.Feed} variable name.
   * 
   * If no feed set is attached to the context, or access is denied, nothing
   * is evaluated.
   * 
   * @param scope
   *          a Scope object representing the variable scope
   * @param out
   *          a PrintWriter in case we need it, now or in the future
   * @throws IOException
   *           thrown when passing the PrintWriter down the chain
   */
  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    try {
      // Only the context's own feed set is listed; there is no project attribute here.
      FeedSet set = FeedManager.getInstance().getFeeds(scope.getContext());
      if (set != null) {
        int loopcounter = 0;
        Feed[] feeds = set.getFeeds();
        Scope s = scope.create(this);
        if (feeds != null) {
          int max = getMaxAttribute(scope);
          int sz = feeds.length;
          int skip = getSkipAttribute(scope);
          // Skip counts from zero, so skip 1 starts at the second feed.
          for (int i = skip; i < sz; i++) {
            Feed cur = feeds[i];
            if (shouldContinueLoop(loopcounter++, i + 1 < sz, s, max)) {
              s.setVariable("current.Feed", cur);
              evalChildren(s, out);
            }
            else {
              break;
            }
          }
        }
        // This runs only when a feed set exists. Denied access skips the none-branches too.
        evalNones(loopcounter, s, out);
      }
    }
    catch (AuthenticationException e) {
      // Access denied, tag will not be evaluated.
    }
  }

}
