/*
 * Opens reclassification as a GWT form, as an in-page script panel or as a popup dialog window,
 * depending on the entry class, the action type and the user agent. The display checks the
 * reclassify permission and entry eligibility, and builds a reclassifydialog window URL from the
 * current one, sized by user-agent features. The handler redirects through the same dialog type.
 * getJavascript returns a script only when no GWT form is used, the user agent reports
 * supports_xmlhttp and the skin's label chooser style is autocomplete.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/**
 * This is a popup window.
 *
 */
public class ReclassifyPopup extends AbstractEntryFormLauncherViewAction
{
    public ReclassifyPopup(Configuration config)
    {
        super(config);
    }

    public ViewActionDisplay createActionDisplay(Context context)
    {
        return new ReclassifyPopupDisplay(context);
    }

    public ViewActionHandler createActionHandler(Context context)
    {
        return new ReclassifyPopupHandler(context);
    }

    protected class ReclassifyPopupDisplay extends AbstractEntryFormLauncherDisplay
    {
        protected ReclassifyPopupDisplay(Context context)
        {
            super(context);
        }

        private boolean canReclassify()
        {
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

        public int showToolMode()
        {
            // Returns 1 when the permission check passes and 0 otherwise.
            return canReclassify() ? 1
                : 0;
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

        public String getWindowUrl()
        {
            // Keeps a copy of the current URL's state but swaps the base for the read-write form
            // action and the type for reclassifydialog, recording the current type as origtype.
            TractionUrl turl = context.getUrl().copy();
            turl.setBase(TractionUrlGenerator.getReadWriteFormAction());
            turl.setType("reclassifydialog");
            turl.setParameter("origtype", context.getUrl().getType());
            return turl.toString();
        }

        /**
         * Window features are looked up for the user agent under the insertlabel feature, width
         * and height property names.
         */
        public String getWindowFeatures()
        {
            return ViewActionDisplay.findWindowFeatures(context.getUserAgent(),
                    "modern_insertlabel_window_features", "modern_insertlabel_window_width",
                    "modern_insertlabel_window_height");
        }

        public String getJavascript(String opttype)
        {
            // A missing supports_xmlhttp property converts to false, so a user agent that does not
            // declare it gets no script.
            if (getUseGwtAction() || 
                    !NativeTypeConversion.stringToBoolean(context.getUserAgent().getProperty("supports_xmlhttp"), false))
            {
                return null;
            }
            
            // When the skin leaves labelchooser_style unset, it defaults to autocomplete, which is
            // the only style that produces a script.
            String chooserStyle = SimpleProperties.loadString(context.getViewAssembly()
                    .getSkin().getConfiguration(), "labelchooser_style", "autocomplete");
            if (chooserStyle.equals("autocomplete"))
            {
                // opttype is placed inside single quotes as the second argument; curItem is a name
                // the page script must define.
                return "YAHOO.traction.ReclassifyPanel.display(curItem,'"
                        + opttype + "')";
            }
            return null;
        }
        
        protected FormFactory getFormFactory()
        {
            Entry entry = getEntryFromScopeOrView();
            if (entry == null) return null;
            return entry.getEntryClass().getReclassifyFormFactory();
        }
        
        /**
         * Item actions never use the GWT form, even when the entry class provides one. For
         * example, action type "entry" with a form factory gives true, while "item" gives false.
         */
        public final boolean getUseGwtAction()
        {
            return !"item".equals(getCurrentActionType()) && getFormFactory() != null;
        }
        
        /**
         * Writes nothing when either the form factory or the entry is missing; onsave is copied
         * from the URL only when present.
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

    protected class ReclassifyPopupHandler extends ViewAction.RedirectViewActionHandler
    {
        public ReclassifyPopupHandler(Context context)
        {
            super(context);
        }

        /**
         * Redirects through getForwardActionToViewUrl with the reclassifydialog type, the same
         * type the window URL uses.
         */
        protected final String getRedirectUrl()
        {
            return getForwardActionToViewUrl("reclassifydialog").toString();
        }
    }

}
