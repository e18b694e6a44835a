/*
 * Loop tag that walks the entries of the feed currently set in the parent scope, making each entry
 * the current FeedEntry for the loop body, typically inside a feed tag that has set that feed.
 */
package com.bralatix.sdk.feed.input.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.feed.input.FeedEntry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

public class FeedEntries extends SimpleIteratorLoopTag<FeedEntry> {
  public FeedEntries( Configuration config ) {
    super( config );
  }

  @Override
  protected void modifyScope( final Scope parentScope, final Iterable<? extends FeedEntry> values,
                              final FeedEntry next, final int loopCounter ) {
    parentScope.setCurrent( FeedEntry.class, next );
  }

  @Override
  protected Iterable<? extends FeedEntry> getValues( final Scope parentScope, final Scope nestedScope ) {
    // With no current feed, a missing-object warning is logged and null is returned in place of an
    // entry list.
    final Feed feed = parentScope.getCurrent( Feed.class );
    if ( feed == null ) {
      logMissingObjectWarning( parentScope, Feed.class );
      return null;
    }

    return feed.getEntries();
  }
}
