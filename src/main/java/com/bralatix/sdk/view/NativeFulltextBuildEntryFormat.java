/*
 * Entry format that shows every item with the SHOW option and leaves out the submitted-by
 * information for all entries.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;

import java.util.EnumSet;
import java.util.Set;

public class NativeFulltextBuildEntryFormat
   extends EntryFormat
{
   @Override
   public Set<? extends Item.DisplayOption> getItemDisplayOptions(
      final CJournalRequest jrequest, final Item item)
   {
      // The request and item are ignored, so every item gets the same single option.
      return EnumSet.of(Item.StandardDisplayOption.SHOW);
   }
   @Override
   public boolean includeSubmittedBy(final CJournalRequest jreq, final Entry entry)
   { 
      return false;  
   }
}
