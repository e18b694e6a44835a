package com.bralatix.sdk.view;

import com.bralatix.sdk.Entry;

/**
 * Data object for an EntryGroup.
 * 
 */
public interface GroupedEntry
{
   /**
    * The flags below mark group boundaries, so renderers can open or close a group around this
    * entry.
    */
   public Entry getEntry();
   public EntryGroup getGroup();
   public boolean isFirstInGroup();
   public boolean isLastInGroup();
}
