/*
 * Provides a view action that leads to the "visibility" page for the current entry. Its display
 * offers the action for entries only when the security manager's checkAccessAddressBookQ check
 * passes. The tool mode also needs the view to have a main entry. The window URL is built from a
 * copy of the context URL with its type set to "visibility". The handler forwards the action to
 * the traction view under that same name and redirects to the URL it gets back.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

public class Visibility extends ViewAction
{

   private static final class VisibilityDisplay extends ViewActionDisplay
   {

      /**
       * Shared by showForEntries and showToolMode, so both apply the same access rule.
       */
      private final boolean canSeeVisibility()
      {
         return context.getSecurityManager().checkAccessAddressBookQ();
      }

      /**
       * Returns -1 only when both conditions hold and 0 otherwise; when the main entry is null,
       * the && stops before the access check runs.
       */
      public int showToolMode()
      {
         // Only offered when the view has a main entry and the user may see visibility
         if (context.getTractionView().getMainEntry() != null && canSeeVisibility())
         {
            return -1;
         }
         else
         {
            return 0;
         }
      }

      public String getToolDisplayName()
      {
         return i18n.core("action_Visibility_tool");
      }

      public boolean showForItems()
      {
         return false;
      }

      public boolean showForEntries()
      {
         return canSeeVisibility();
      }

      public boolean showForView()
      {
         return false;
      }

      public String getItemDisplayName()
      {
         return null;
      }

      public String getEntryDisplayName()
      {
         return i18n.core("action_Visibility_entry");
      }

      public String getViewDisplayName()
      {
         return null;
      }

      public String getWindowUrl()
      {
         TractionUrl url = context.getUrl().copy();
         url.setType("visibility");
         return url.toString();
      }

      public String getWindowFeatures()
      {
         // Window size and features are looked up for the request's user agent using the three
         // visibility property names.
         return ViewActionDisplay.findWindowFeatures(context.getUserAgent(),"visibility_window_features","visibility_window_width",
                                                     "visibility_window_height");
      }
   }

   private static final class VisibilityHandler extends ViewActionHandler
   {

      public void execute() throws IOException
      {
         // Redirects to the URL returned by forwardActionToTractionView for "visibility".
         TractionUrl add = forwardActionToTractionView("visibility");
         HttpResponse res = context.getHttpResponse();
         res.sendRedirect(add.toString());
      }

   }

   /**
    * Returns false without reading the configuration or writing to errorStream.
    */
   public boolean validateConfiguration(Configuration configuration,PrintWriter errorStream)
   {
      return false;
   }

   public ViewActionDisplay createActionDisplay()
   {
      return new VisibilityDisplay();
   }

   public ViewActionHandler createActionHandler()
   {
      return new VisibilityHandler();
   }

}
