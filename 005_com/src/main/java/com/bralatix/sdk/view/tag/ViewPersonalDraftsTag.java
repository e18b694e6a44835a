/*
 * Lists the user's personal drafts ranked by relevance to the current entry, project and user.
 * Each of the three is taken from the scope when set there, and otherwise from the journal request
 * or the view.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.tag.PersonalDraftsTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Comparator;

public class ViewPersonalDraftsTag
  extends PersonalDraftsTag
{
  @Override
  protected final Iterable<? extends PersonalDraft> getDrafts( final Scope s )
  {
    return s.getContext().getPersonal().getPersonalDrafts().getDraftsByRelevance(
        getCurrentEntry( s ), getCurrentProject( s ), getCurrentUser( s ), false );
  }

  @Override
  protected final Comparator<PersonalDraft> getComparator( final Scope scope )
  {
    // No comparator is supplied, so the order that getDraftsByRelevance returns is left to the
    // base tag.
    return null;
  }

  /**
   * Each of these lookups prefers a value already set in the scope over the request or view
   * default.
   */
  protected Project getCurrentProject( final Scope s )
  {
    final Project fromScope = s.getCurrentProject();
    if ( fromScope != null )
      return fromScope;
    return s.getCurrentJournalRequest().getOnlyProject();
  }

  protected Entry getCurrentEntry( final Scope s )
  {
    final Entry fromScope = s.getCurrentEntry();
    if ( fromScope != null )
      return fromScope;
    return s.getContext().getTractionView().getMainEntry();
  }

  protected User getCurrentUser( final Scope s )
  {
    final User fromScope = s.getCurrentUser();
    if ( fromScope != null )
      return fromScope;
    return s.getCurrentJournalRequest().getTargetUser();
  }
}
