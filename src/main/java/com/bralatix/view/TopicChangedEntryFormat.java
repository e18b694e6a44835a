package com.bralatix.view;

/**
 * Topic entry format that does not highlight leads whose entry title is on
 * the current topic.
 */
public class TopicChangedEntryFormat extends TopicEntryFormat
{


   /**
    * Only directly matching items are highlighted, never a lead because of its title.
    */
   @Override
   public boolean hightlightLeadWhenTitleOnTopic()
   {
      return false;
   } // end hightlightLeadWhenTitleOnTopic
} // end class TopicChangedEntryFormat
