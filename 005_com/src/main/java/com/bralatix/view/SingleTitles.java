/*
 * Supplies the entry for a single-entry view and a null page title.
 */
package com.bralatix.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;

import java.io.IOException;

public class SingleTitles extends MainEntryTitles
{

   @Override
   public Entry getEntry()
   {
      Entry main = context.getTractionView().getMainEntry();

      // When the view has no main entry, the first entry id in the URL is looked up with the
      // default journal request. A lookup that fails with an authentication or journal exception
      // leaves the result null.
      if (main == null)
      {
         TractionId[] ids = context.getUrl().getEntries();
         if (ids != null && ids.length > 0)
         {
            try
            {
               main = context.getJournal().getEntry(ids[0], context.getDefaultJournalRequest());
            }
            catch (AuthenticationException | JournalException e)
            {}
         }
      }
      return main;
   }

   @Override
   public String getPageTitle()
   throws IOException
   {
      return null;
   }
} // end class SingleTitles
