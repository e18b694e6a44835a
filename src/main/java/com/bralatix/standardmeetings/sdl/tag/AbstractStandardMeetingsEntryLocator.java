package com.bralatix.standardmeetings.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Base for locator tags that are true only when a related entry can be found and loaded, and that
 * then make it the current entry for nested tags.
 */
public abstract class AbstractStandardMeetingsEntryLocator extends BooleanScopeTag {

  public AbstractStandardMeetingsEntryLocator(Configuration config) {
    super(config);
  }

  /**
   * Returns the id of the related entry, or null when there is nothing to show.
   */
  protected abstract TractionId getAssociatedEntryToDisplayInLocator(final Scope scope);

  /**
   * If there is a related entry to show in the locator, then true is returned and the related entry
   * is made available via scope.setCurrentEntry(), so that nested tags will work against the
   * related entry.
   *
   * @see com.bralatix.sdk.sdl.BooleanScopeTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  public final boolean isTrue( final Scope scope ) {

    TractionId id = getAssociatedEntryToDisplayInLocator( scope );
    if ( null == id ) {
      return false;
    }

    // A load failure of any kind gives null here, so the tag is false rather than throwing.
    Entry entry = tryToLoad( scope, id );
    if ( null == entry ) {
      /*
       * it failed to load
       */
      return false;
    }

    scope.setCurrentEntry( entry );
    return true;
  }

  private final JournalRequest getJournalRequest( final Scope scope ) {
    // Works on a copy so the changes below never alter the request the rest of the page uses.
    final JournalRequest jrequest = scope.getCurrentJournalRequest().copy();
    jrequest.setSearchActive( false );
    // Search and filters are cleared so the related entry loads even when the current listing
    // would exclude it.
    jrequest.setVolume( 't' );
    jrequest.setFilters( JournalRequest.NO_FILTERS );
    return jrequest;
  }

  private final Entry tryToLoad( final Scope scope, final TractionId id ) {
    try {
      return scope.getContext().getJournal().getEntry( id, getJournalRequest( scope ) );
    } catch ( Exception e ) {
      return null;
    }
  }

  protected final boolean mainEntryMatches( final Scope scope, final TractionId id ) {
    Entry mainEntry = getMainEntry( scope );
    // Compares against the original id of the main entry, so the main entry and the id resolve to
    // the same entry by original id.
    if ( null != mainEntry && mainEntry.getTractionId().getOriginal().equals( id ) ) {
      return true;
    }
    return false;
  }

  /**
   * Returns the main entry of the view. Failing that, in a "feedentry_" view it attempts to load
   * the entry named by the current url.
   */
  protected final Entry getMainEntry( final Scope scope ) {

    final Entry mainEntry = scope.getContext().getTractionView().getMainEntry();
    if ( null != mainEntry ) {
      return mainEntry;
    }

    final String viewType = scope.getContext().getViewAssembly().getConfiguration().getName();
    switch ( viewType ) {
    // Only "feedentry_" views fall back to the entry in the url; every other view with no main
    // entry gives null.
    case "feedentry_":

      TractionId id = scope.getCurrentUrlGenerator().getUrl( scope.getContext() ).getEntry();
      if ( null != id ) {
        return tryToLoad( scope, id );
      }
      break;

    default:
      return null;
    }

    return null;
  }

}
