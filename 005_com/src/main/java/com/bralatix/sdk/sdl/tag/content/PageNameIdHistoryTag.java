/*
 * Reuses the parent history tag's page name lookup and looping, and changes only where the
 * operations come from: the journal's id-based history for the resolved page name, under the
 * current journal request.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * Lets you get the operations performed on a particular PageNameId
 */
public class PageNameIdHistoryTag
                    extends PageNameHistoryTag {

  /**
   * Called from the parent's getValues, which reports a thrown AuthenticationException as a view
   * error message.
   */
  @Override
  protected PageNameOperationIterator getPageNameOperationIterator(final Scope scope,
                                                                   final PageName pagename)
                                                                   throws
                                                                   AuthenticationException {

    return scope.getContext().getJournal().getPageNameIdHistory(pagename,
                                                                scope.getCurrentJournalRequest());
  }
}
