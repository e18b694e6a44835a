/*
 * Provides a view action that sends the browser to whichever entries are selected in the current
 * request URL. createActionDisplay builds a display from the optional "display_name" setting in
 * the action's configuration, and that display offers the action for entries and for the view but
 * not for items. The handler reads the selected ids and the URL generator from the context, then
 * chooses one redirect by how many ids there are.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Action implementation for viewing all the currently selected
 * entries in a view.
 * 
 */

public class ViewEntries extends ViewAction
{
   public ViewActionDisplay createActionDisplay()
   {
      // A missing "display_name" loads as null, and the display then falls back to its localized
      // default labels.
      return new ViewEntriesDisplay(SimpleProperties.loadString(getConfiguration(),"display_name",null));
   }

   public ViewActionHandler createActionHandler()
   {
      return new ViewEntriesHandler();
   }

   public boolean validateConfiguration(Configuration config,PrintWriter errorStream)
   {
      return false;
   }

   protected static class ViewEntriesDisplay extends ViewActionDisplay
   {

      private final String displayname;

      public ViewEntriesDisplay(String displayname)
      {
         this.displayname = displayname;
      }

      public boolean showForItems()
      {
         return false;
      }

      public boolean showForEntries()
      {
         return true;
      }

      public boolean showForView()
      {
         return true;
      }

      public String getItemDisplayName()
      {
         return null;
      }

      public String getEntryDisplayName()
      {
         // With no configured name this returns the "action_ViewEntries_entry" core string; with
         // one, both labels show that same name.
         return displayname != null ? displayname : i18n.core("action_ViewEntries_entry");
      }

      public String getViewDisplayName()
      {
         return displayname != null ? displayname : i18n.core("action_ViewEntries_view");
      }

   }

   protected static class ViewEntriesHandler extends ViewActionHandler
   {
      public void execute() throws IOException
      {
         // The length checks below read this array without a null test, so it must be empty, not
         // null, when nothing is selected.
         TractionId[] targets = context.getUrl().getEntriesSelected();
         TractionUrlGenerator gen = context.getUrl().getUrlGenerator();
         HttpResponse res = context.getHttpResponse();

         // Zero ids redirect to the current user's start page, exactly one goes to singleEntry,
         // and, for example, three ids go to multipleEntries with all three.
         if (targets.length > 0)
         {
            if (targets.length == 1)
            {
               res.sendRedirect(gen.singleEntry(targets[0]));
            }
            else
            {
               res.sendRedirect(gen.multipleEntries(targets));
            }
         }
         else
         {
            res.sendRedirect(gen.startpage(context.getUser()));
         }
      }
   }

}
