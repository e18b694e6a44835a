package com.bralatix.view.action;

/**
 * WorklistAdd      Adds an entry to a users worklist
 * 
 * 
 */
public final class WorklistAdd extends WorklistModify
{
   private final String GWT_ACTION_KEY = "WorklistAdd";

   protected final String getGwtActionKey()
   {
      return GWT_ACTION_KEY;
   }

   /**
    * False means the entry must not already be in the worklist for the action to be offered.
    */
   protected final boolean requiredWorklistMembershipStatus()
   {
      return false;
   }
}
