/*
 * Lists the history of a page name by its ID rather than by the name itself, reusing the parent
 * tag's page-name lookup and loop and swapping only the journal query that produces the
 * operations.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.sdl.Scope;

public class PageNameIdHistoryTag extends PageNameHistoryTag {

   public PageNameIdHistoryTag(Configuration config) {
      super(config);
   }

   @Override
   protected PageNameOperationIterator getPageNameOperationIterator(Scope scope, PageName pagename) throws AuthenticationException {
      PageNameOperationIterator results = scope.getContext().getJournal().getPageNameIdHistory(pagename, scope.getCurrentJournalRequest());

      return results;

   }

}
