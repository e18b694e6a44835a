/*
 * Loops over the entries of the feed in the current.Feed scope variable, such as one stored by
 * FeedTag, setting each as current.FeedEntry in a child scope before evaluating the body.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.Feed;
import com.bralatix.sdk.feed.FeedEntry;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public class FeedEntries extends LoopTag {
    public FeedEntries(Configuration config) {
        super(config);
    }


  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    Feed feed = (Feed)scope.getVariable("current.Feed");
    if (feed != null) {
      int loopcounter = 0;
      FeedEntry[] entries = feed.getEntries();
      Scope s = scope.create(this);
      if (entries != null) {
        int max = getMaxAttribute(scope);
        int sz = entries.length;
        int skip = getSkipAttribute(scope);
        for (int i = skip; i < sz; i++) {
          FeedEntry entry = entries[i];
          // The counter starts at zero whatever skip is: with 5 entries and skip 2, i runs 2 to 4
          // while the counter runs 0 to 2.
          if (shouldContinueLoop(loopcounter++, i + 1 < sz, s, max)) {
            s.setVariable("current.FeedEntry", entry);
            evalChildren(s, out);
          }
          else {
            break;
          }
        }
      }
      evalNones(loopcounter, s, out);
    }
  }

}
