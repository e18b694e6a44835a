/*
 * Lists the user's personal drafts ranked by relevance to an entry, a project and a user, each
 * taken from the scope when set and otherwise from the view or journal request.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;

import java.util.Comparator;
import java.util.List;
import com.bralatix.sdk.tag.ProjectTag;

public class ViewDrafts extends Drafts {
    public ViewDrafts(Configuration config) {
        super(config);
    }


  /**
   * {@inheritDoc}
   */
  @Override
  protected final List<? extends PersonalDraft> getDraftList(final Scope scope) {
    // All three lookups run before the call; the entry is null when the scope holds none and the
    // view has no main entry.
    return scope.getContext().getPersonal().getPersonalDrafts()
            .getDraftsByRelevance(getCurrentEntry(scope), getCurrentProject(scope), getCurrentUser(scope));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final Comparator<PersonalDraft> getComparator(final Scope scope) {
    // Default comparator.
    return null;
  }

  protected Project getCurrentProject(Scope scope) {
    Project fromScope= scope.getCurrentProject();
    if(fromScope!= null)
      return fromScope;
    // Falls back to the current journal request's only project when the scope holds none.
    return scope.getCurrentJournalRequest().getOnlyProject();
  }

  protected Entry getCurrentEntry(Scope scope) {
      Entry fromScope= scope.getCurrentEntry();
      if(fromScope!= null)
        return fromScope;
      return scope.getContext().getTractionView().getMainEntry();
  }

  protected User getCurrentUser(Scope scope) {
      User fromScope= scope.getCurrentUser();
      if(fromScope!= null)
        return fromScope;
     // Same scope-first order for the user, falling back to the request's target user.
     return scope.getCurrentJournalRequest().getTargetUser();
  }
}
