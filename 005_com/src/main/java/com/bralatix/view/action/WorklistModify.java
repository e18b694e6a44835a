/*
 * Base for the worklist add and remove actions, which run as GWT actions rather than through a
 * server-side handler. A subclass supplies the GWT action key and the worklist membership an entry
 * must already have. isInWorklist evaluates an SDL template with the entry's fqid to find that
 * membership. The display offers the action for an entry only when the account may manage
 * worklists, the entry's class allows normal list membership, and the current membership matches
 * the subclass's requirement. For such an entry, the fqid is passed on in the GWT action
 * properties.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

public abstract class WorklistModify extends ViewAction
{
   private static final String GWT_ACTION_KEY = "WorklistEdit";
   /**
    * SDL template evaluated by isInWorklist to test whether an entry is in the worklist.
    */
   private static final String WORKLIST_CONTAINS_TEMPLATE_SPEC = "com.bralatix.sdl.tasks.worklist#contains";

   public static final boolean isInWorklist(Entry entry)
   {
      Context context = entry.getContext();
      SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context,WORKLIST_CONTAINS_TEMPLATE_SPEC);
      // The fqid is passed as a string variable named "fqid", and the result string is converted
      // to a boolean with false as the default.
      eval.getScope().setVariable("fqid",NativeTypeConversion.longToString(entry.getOriginalId().getFqid()));
      return NativeTypeConversion.stringToBoolean(eval.eval(),false);
   }

   private final class Display extends ViewActionDisplay
   {
      public final String getToolDisplayName()
      {
         // Tool and entry labels both come from the outer action's getDisplayName.
         return WorklistModify.this.getDisplayName();
      }

      public final String getEntryDisplayName()
      {
         return WorklistModify.this.getDisplayName();
      }

      public final boolean showForItems()
      {
         return false;
      }

      public final boolean showForEntries()
      {
         // The permission is checked first, so getEligibleEntry and its SDL evaluation run only
         // for accounts that may manage worklists.
         if (context.getPersonal().getAccountPermissions().canManageWorklist() && getEligibleEntry() != null) { return true; }
         return false;
      }

      public final boolean showForView()
      {
         return false;
      }

      public final int showToolMode()
      {
         // Returns 1 when the action is shown for entries and 0 otherwise, and repeats the full
         // eligibility check on every call.
         if (showForEntries())
         {
            return 1;
         }
         else
         {
            return 0;
         }
      }

      public final boolean getUseGwtAction()
      {
         return true;
      }

      public final String getGwtActionKey()
      {
         return WorklistModify.this.getGwtActionKey();
      }

      protected final void setGwtActionProperties(GetPutProperty gwtActionProps)
      {
         // When no entry is eligible, the properties are left without an fqid.
         Entry entry = getEligibleEntry();
         if (entry == null) { return; }
         gwtActionProps.putLongProperty("fqid",entry.getOriginalId().getFqid());
      }

      private final Entry getEligibleEntry()
      {
         Entry entry = getEntryFromScopeOrView();
         if (entry == null) { return null; }

         if (entry.getEntryClass().isEligibleForNormalListMembership() && isInCorrectStateForModification(entry))
         {
            return entry;
         }

         return null;
      }

      private final boolean isInCorrectStateForModification(Entry entry)
      {
         // WorklistRemove requires true, so only entries already in the worklist qualify;
         // WorklistAdd requires false, so only entries not yet in it qualify.
         if (WorklistModify.this.requiredWorklistMembershipStatus() == WorklistModify.isInWorklist(entry)) { return true; }
         return false;
      }
   }

   public final boolean validateConfiguration(Configuration config,PrintWriter errorStream)
   {
      return false;
   }

   public final ViewActionDisplay createActionDisplay()
   {
      return new Display();
   }

   public final ViewActionHandler createActionHandler()
   {
      // No handler is built here; the display reports getUseGwtAction as true and supplies the
      // subclass's key instead.
      throw new UnsupportedOperationException();
   }

   protected abstract String getGwtActionKey();

   /**
    * The worklist membership, as reported by isInWorklist, that an entry needs before this action
    * is offered for it.
    */
   protected abstract boolean requiredWorklistMembershipStatus();
}
