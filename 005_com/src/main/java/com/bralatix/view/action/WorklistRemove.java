package com.bralatix.view.action;

/**
 * WorklistRemove   Removes an entry from a users worklist
 * 
 * 
 */
public final class WorklistRemove extends WorklistModify
{
   private final String GWT_ACTION_KEY = "WorklistRemove";

   protected final String getGwtActionKey()
   {
      return GWT_ACTION_KEY;
   }

   /**
    * True means the entry must already be in the worklist for the action to be offered.
    */
   protected final boolean requiredWorklistMembershipStatus()
   {
      return true;
   }
}
