/*
 * Supplies SdlTitleProvider's scope hook by setting the scope's current journal request to the
 * main journal request of the context's view, and always returns true.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.sdl.Scope;

public class GenericSdlTitleProvider 
   extends SdlTitleProvider
{
   @Override
   protected boolean modifyScope(final Scope scope)
   {
      final TractionView tractionview = this.context.getTractionView();
      final JournalRequest journalreq = tractionview.getMainJournalRequest();
      scope.setCurrentJournalRequest(journalreq);
      return true;
   }
}
