/*
 * Entries tag of type "single" that resolves to the post linked from the current feed entry, so
 * that post can be rendered through the shared entries machinery.
 */
package com.bralatix.sdk.feed.input.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.feed.input.FeedEntry;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SequencedSetUtil;

import java.util.SequencedSet;

public final class FeedEntryEntry extends Entries {
  public FeedEntryEntry( Configuration config ) {
    super( config );
  }

  @Override
  protected final String getType( final Scope parentScope ) {
    return "single";
  }

  @Override
  protected final SequencedSet<? extends TractionId> getTractionIds( final Scope parentScope ) {
    final FeedEntry feedEntry = parentScope.getCurrent( FeedEntry.class );
    if ( feedEntry == null ) {
      logMissingObjectWarning( parentScope, FeedEntry.class );
      return null;
    }

    // An entry without a post also yields null, like a missing entry, but without logging a
    // warning.
    if ( feedEntry.hasPost() ) {
      return SequencedSetUtil.singletonOrEmptySequencedSet( feedEntry.getPost() );
    }

    return null;
  }
}
