package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.view.EntryFormat;

public class SingleEntryFormat extends EntryFormat
{
   /** Should the headers from the entry appear? */
   @Override
   public boolean includeMailHeaders(CJournalRequest jreq, Entry entry)
   {
      // Mail headers appear only for volumes 'c' and 'n'.
      switch (jreq.getVolume())
      {
         case 'c':
         case 'n':
            return true;
         default:
            return false;
      }
   } // end includeMailHeaders


   /** Should the blocks from the entry appear? */
   @Override
   public boolean includeEntryBlocks(CJournalRequest jreq, Entry entry)
   {
      // Entry blocks follow the same volume rule as mail headers.
      switch (jreq.getVolume())
      {
         case 'c':
         case 'n':
            return true;
         default:
            return false;
      }
   } // end includeEntryBlocks
} // end class SingleEntryFormat
