/*
 * Adds a Help action shown on views and as a tool, but never for items or entries. The popup and
 * the server handler both use the URL generator's help address for the current context, so either
 * route reaches the same page.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

public class Help extends ViewAction 
{
    private static class HelpDisplay extends ViewActionDisplay 
    {
       
        public boolean showForItems()
        {
            return false;
        }
       
        public boolean showForEntries()
        {
            return false;
        }
       
        public boolean showForView()
        {
            return true;
        }
       
        public int showToolMode()
        {
            // Returned whatever the context, so the tool does not depend on permissions or scope.
            return -1;
        }
       
        public String getItemDisplayName()
        {
            return null;
        }
       
        public String getEntryDisplayName()
        {
            return null;
        }
       
        public String getViewDisplayName()
        {
            // The label is the literal text Help, not a localized key.
            return "Help";
        }
       
        public String getToolDisplayName()
        {
            return "Help";
        }

        public String getWindowUrl()
        {
            return context.getUrl().getUrlGenerator().help(context);
        }
       
        public String getWindowName()
        {
            // A null window name, where Export returns an empty string.
            return null;
        }
    }
   
    private static class HelpHandler extends ViewActionHandler
    {
        public void execute() throws IOException
        {
            HttpResponse res = context.getHttpResponse();
            // Redirects to the same help URL that the display opens in its window.
            res.sendRedirect(context.getUrl().getUrlGenerator().help(context));
        }
    }
   
    public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
    {
        return false; // valid
    }
   
    public ViewActionDisplay createActionDisplay()
    {
        return new HelpDisplay();
    }

    public ViewActionHandler createActionHandler()
    {
        return new HelpHandler();
    }
}
