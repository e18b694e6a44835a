/*
 * Provides the erase action for a single entry or for the current view. Visibility comes from one
 * decision. If an entry is found from scope or view, it is judged by its type and its own erase
 * permission; otherwise the security manager is asked about the view's projects. The popup and the
 * server handler both lead to the erase view, and the GWT path receives the erasable entry's
 * identifiers.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.RedirectViewActionHandler;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

import org.apache.commons.lang3.ArrayUtils;

public class Erase extends ViewAction
{  
    // Display logic

    protected static class EraseDisplay extends ViewActionDisplay
    {       
        
        private final boolean shouldShowErase(Entry entry)
        {
            // Entry types that need an administrator to erase are excluded here even when the
            // entry's own permissions allow erasing.
            if (!Entry.Type.requiresAdministratorToErase(entry.getEntryType()) 
                    && entry.getPermissions().canErase())
                return true;
            return false;
        }

        private final boolean shouldShowErase(final Project[] projects)
        {
            // ArrayUtils.getLength returns 0 for a null array, so only exactly one project is
            // checked by itself; zero, null or several projects fall back to a check with null.
            if (ArrayUtils.getLength(projects) == 1)
            {
                return context.getSecurityManager().checkEraseQ(projects[0]);
            }
            else
            {
                return context.getSecurityManager().checkEraseQ(null);
            }
        }

        private boolean shouldShowErase() 
        {
            // An entry in scope settles the answer alone; the project check is consulted only when
            // there is none, so a refused entry never falls through to a project-level allow.
            Entry main = getEntryFromScopeOrView();
            if (main != null)
            {
                return shouldShowErase(main);
            }
            else if (shouldShowErase(context.getDefaultJournalRequest().getProjects()))
            {
                return true;
            }  
            return false;
        }
         private final Entry getEraseableEntry()
        {
            // Applies the same entry test as shouldShowErase, so the GWT properties are filled
            // only for an entry the user may erase.
            Entry main = getEntryFromScopeOrView();
            if (main != null && shouldShowErase(main))
            {
                return main;
            }
            return null;
        }

        public int showToolMode()
        {
            return (shouldShowErase()) ? 3 : 0;
        }
       
        public boolean showForItems()
        {
            return false;
        }
       
        public boolean showForEntries()
        {
            return shouldShowErase();
        }

        public boolean showForView()
        {
            return shouldShowErase();
        }

        /**
         * Items reuse the entry label.
         */
        public String getItemDisplayName()
        {
            return getEntryDisplayName();
        }
       
        public String getEntryDisplayName()
        {
            return getTargetEntryDisplayName("action_Erase_entry", getToolDisplayName());
        }

        public String getViewDisplayName()
        {
            return i18n.core("action_Erase_view");
        }

        public String getToolDisplayName()
        {
            return i18n.core("action_Erase_tool");
        }
       
        public String getWindowUrl()
        {
            // The erase type is set on the object returned by copy(), not on the context URL
            // itself.
            TractionUrl url = context.getUrl().copy();
            url.setType("erase");
            return url.toString();
        }
       
        public String getWindowFeatures()
        {
            // Window size and features come from the user agent under the three erase_window keys.
            return ViewActionDisplay.findWindowFeatures(context.getUserAgent(),
                                                        "erase_window_features",
                                                        "erase_window_width",
                                                        "erase_window_height");
        }

        // GWT

        @Override
        public final boolean getUseGwtAction()
        {
            return true;
        }

        @Override
        protected final void setGwtActionProperties(final GetPutProperty gwtActionProps)
        {
            // With no erasable entry, no properties are written.
            Entry entry = getEraseableEntry();
            if (entry == null) return;

            // The fqid, project id and name, and entry number all come from this one TractionId;
            // exact is written as 1 only for exact entries and left absent otherwise.
            TractionId id = entry.getTractionId();
            SimpleProperties.saveLong(gwtActionProps, "fqid",
                    id.getFqid());
            SimpleProperties.saveInt(gwtActionProps, "projId",
                    id.getProject().getId());
            SimpleProperties.saveString(gwtActionProps, "projName",
                    id.getProject().getName());
            SimpleProperties.saveInt(gwtActionProps, "rec",
                    id.getEntry());
            if (entry.isExact())
            {
                SimpleProperties.saveInt(gwtActionProps, "exact", 1);
            }
        }

        @Override
        public final String getGwtActionKey()
        {
            // The client action key is Delete, not Erase.
            return "Delete";
        }
    }
   
    // Handling logic

    protected static class EraseHandler extends RedirectViewActionHandler
    {
        @Override
        protected final String getRedirectUrl()
        {
            // Redirects to the erase view, the same destination the popup opens.
            return forwardActionToTractionView("erase").toString();
        }
    }

    // View action main logic
   
    @Override
    public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
    {
        return false; // valid
    }
   
    public ViewActionDisplay createActionDisplay()
    {
        return new EraseDisplay();
    }

    public ViewActionHandler createActionHandler()
    {
        return new EraseHandler();
    }
}
