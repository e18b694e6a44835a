/*
 * Offers reclassification of several entries at once. It is shown for entries, for the view and as
 * a tool only when the reclassify permission check, naming no project, passes. It has no server
 * handler. When the skin supports GWT actions, the display launches the "form" GWT action with the
 * mrecat form and the smart page action, and adds singleProj when the URL carries a single
 * project.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

public class ReclassifyMultiple extends AbstractEntryFormLauncherViewAction
{

    public ReclassifyMultiple(Configuration config)
    {
        super(config);
    }

    public ViewActionDisplay createActionDisplay(Context context)
    {
        return new ReclassifyMultipleDisplay(context);
    }

    public ViewActionHandler createActionHandler(Context context)
    {
        return new ViewAction.UnsupportedViewActionHandler(context);
    }

    protected class ReclassifyMultipleDisplay extends AbstractEntryFormLauncherDisplay
    {
        protected ReclassifyMultipleDisplay(Context context)
        {
            super(context);
        }

        private boolean canReclassify()
        {
            return context.getSecurityManager().checkReclassifyQ((Project) null);
        }

        /**
         * There is no showForItems override here, so item placement follows the superclass.
         */
        public boolean showForEntries()
        {
            return canReclassify();
        }

        public boolean showForView()
        {
            return canReclassify();
        }

        /**
         * Returns 3 when the permission check passes and 0 otherwise.
         */
        public int showToolMode()
        {
            return canReclassify() ? 3
                    : 0;
        }

        public String getEntryDisplayName()
        {
            return i18n.core("action_ReclassifyMultiple_entry");
        }

        public String getViewDisplayName()
        {
            return i18n.core("action_ReclassifyMultiple_view");
        }

        public String getToolDisplayName()
        {
            return i18n.core("action_ReclassifyMultiple_tool");
        }

        public final boolean getUseGwtAction()
        {
            return skinSupportsGwtActions();
        }

        /**
         * Without skin support for GWT actions, this defers to the superclass key.
         */
        public final String getGwtActionKey()
        {
            if (getUseGwtAction())
            {
                return "form";
            }
            return super.getGwtActionKey();
        }

        /**
         * form and pageaction are always written. singleProj is added only when
         * getSingleProjFromUrl returns a value, and it goes through putProperty rather than
         * SimpleProperties.
         */
        protected final void setGwtActionProperties(GetPutProperty gwtActionProps)
        {
            SimpleProperties.saveString(gwtActionProps, "form", "mrecat");
            SimpleProperties.saveString(gwtActionProps, "pageaction", "smart");
            String singleProjFromUrl = getSingleProjFromUrl();
            if (singleProjFromUrl != null)
            {
                gwtActionProps.putProperty("singleProj", singleProjFromUrl);
            }
        }
    }
}
