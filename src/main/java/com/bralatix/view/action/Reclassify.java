/*
 * Drives a reclassify action through its display alone, since the handler is
 * UnsupportedViewActionHandler. Visibility rests on a reclassify permission check that names no
 * project, and entry placements also need an eligible target. When the entry from the scope or
 * view has a reclassify form factory, the GWT action keyed "form" is used and receives the form
 * name, the entry's fqid and any onsave URL parameter. Without a factory, the superclass key
 * applies.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

public class Reclassify extends AbstractEntryFormLauncherViewAction
{
    public Reclassify(Configuration config)
    {
        super(config);
    }

    public ViewActionDisplay createActionDisplay(Context context)
    {
        return new ReclassifyDisplay(context);
    }

    public ViewActionHandler createActionHandler(Context context)
    {
        return new ViewAction.UnsupportedViewActionHandler(context);
    }

    protected class ReclassifyDisplay extends AbstractEntryFormLauncherDisplay
    {
        protected ReclassifyDisplay(Context context)
        {
            super(context);
        }

        private boolean canReclassify()
        {
            // Passing a null Project asks for the permission without naming a project; the cast
            // selects the Project overload.
            return context.getSecurityManager().checkReclassifyQ((Project) null);
        }

        public boolean showForItems()
        {
            return canReclassify();
        }

        public boolean showForEntries()
        {
            return canReclassify() && hasNormalActionEligibleTarget();
        }

        public boolean showForView()
        {
            return canReclassify();
        }

        /**
         * The tool mode is a constant 1, so unlike the other placements it does not depend on
         * canReclassify.
         */
        public int showToolMode()
        {
            return 1;
        }

        public String getItemDisplayName()
        {
            return i18n.core("action_Reclassify_item");
        }

        public String getEntryDisplayName()
        {
            return i18n.core("action_Reclassify_entry");
        }

        public String getViewDisplayName()
        {
            return i18n.core("action_Reclassify_view");
        }

        public String getToolDisplayName()
        {
            return i18n.core("action_Reclassify_tool");
        }
        
        protected FormFactory getFormFactory()
        {
            Entry entry = getEntryFromScopeOrView();
            // No entry in the scope or view means no form factory, which in turn switches the GWT
            // action off.
            if (entry == null) return null;
            return entry.getEntryClass().getReclassifyFormFactory();
        }
        
        public final boolean getUseGwtAction()
        {
            return getFormFactory() != null;
        }

        /**
         * Writes nothing when either the form factory or the entry is missing, so the properties
         * stay as the caller passed them.
         */
        protected void setGwtActionProperties(GetPutProperty gwtActionProps)
        {
            FormFactory newFormFactory = getFormFactory();
            if (newFormFactory == null)
            {
                return;
            }
            Entry entry = getEntryFromScopeOrView();
            if (entry == null)
            {
                return;
            }
            SimpleProperties.saveString(gwtActionProps, "form", newFormFactory.getName());
            SimpleProperties.saveLong(gwtActionProps, "fqid", entry.getTractionId().getFqid());
            // onsave is copied only when it is present on the current URL, so a missing parameter
            // adds no key at all.
            String onSave = context.getUrl().getParameter("onsave");
            if (onSave != null)
            {
                SimpleProperties.saveString(gwtActionProps, "onsave", onSave);
            }
        }

        public String getGwtActionKey()
        {
            FormFactory newFormFactory = getFormFactory();
            if (newFormFactory == null)
            {
                return super.getGwtActionKey();
            }
            return "form";
        }
    }

}
