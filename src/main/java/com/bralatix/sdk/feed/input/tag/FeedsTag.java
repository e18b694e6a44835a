/*
 * Loop tag over all server-level feeds, making each one the current Feed for the loop body. Unlike
 * the single feed tag, an authentication failure does not just skip output: it sends a login
 * prompt and ends the view.
 */
package com.bralatix.sdk.feed.input.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.feed.input.FeedSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.bralatix.sdk.view.ViewCompleteException;

public final class FeedsTag extends SimpleIteratorLoopTag<Feed> {
  public FeedsTag( Configuration config ) {
    super( config );
  }

  @Override
  protected void modifyScope( final Scope parentScope, final Iterable<? extends Feed> values,
                              final Feed next, final int loopCounter ) {
    parentScope.setCurrent( Feed.class, next );
  }

  @Override
  protected Iterable<? extends Feed> getValues( final Scope parentScope, final Scope nestedScope ) {
    final FeedSet set;

    try {
      set = ServerConfiguration.getInstance().getFeedManager().getFeeds( parentScope.getContext() );
    } catch ( AuthenticationException e ) {
      // The login prompt is sent first, then ViewCompleteException stops further view evaluation,
      // so set is never used unassigned.
      TractionSecurityException.sendLoginPrompt( e, parentScope.getContext() );
      throw new ViewCompleteException();
    }

    return set.getFeeds();
  }
}
