package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.view.EntryFormat;

import java.util.EnumSet;
import java.util.Set;

public class TopicEntryFormat extends EntryFormat
{
   @Override
   public Set<? extends Item.DisplayOption> getItemDisplayOptions(CJournalRequest jrequest, Item item)
   {
      // Volume 't' shows only title items and never highlights.
      char volume = jrequest.getVolume();
      if (volume == 't')
         // Only the title item is shown for this volume
         return item.isTitle() ? EnumSet.of(Item.StandardDisplayOption.SHOW) : EnumSet.noneOf(Item.StandardDisplayOption.class);

      // Highlight items matching the topic, and optionally the lead when the entry title matches.
      if (item.isLabelMatch() || hightlightLeadWhenTitleOnTopic() && item.isLead() && item.getEntry().getTitleItem().isLabelMatch())
         return EnumSet.of(Item.StandardDisplayOption.SHOW, Item.StandardDisplayOption.HIGHLIGHT);

      // Volumes 'n' and 'c' show every item; other volumes show only titles and matches.
      if (volume == 'n' || volume == 'c' || item.isTitle())
         return EnumSet.of(Item.StandardDisplayOption.SHOW);

      return EnumSet.noneOf(Item.StandardDisplayOption.class);
   } // end getItemDisplayOptions


   /**
    * Template method to indicate if leads should be highlighting objects in the
    * title and on the current topic.
    */
   public boolean hightlightLeadWhenTitleOnTopic()
   {
      return true;
   } // end hightlightLeadWhenTitleOnTopic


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
} // end class TopicEntryFormat
