/*
 * Adds an export action that sends the user to the export setup view, built from the current URL.
 * Visibility depends on the EXPORT permission, and entry-level display also needs an eligible
 * target. The popup and the server handler both call getExportSetupURL, so the two routes reach
 * the same address.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.RedirectViewActionHandler;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

public class Export extends ViewAction
{
    protected static class ExportDisplay extends ViewActionDisplay
    {
        public static final String EXPORT_SETUP_DIALOG_WINDOW_FEATURES = "exportsetup_dialog_window_features";
        public static final String EXPORT_SETUP_DIALOG_WINDOW_WIDTH = "exportsetup_dialog_window_width";
        public static final String EXPORT_SETUP_DIALOG_WINDOW_HEIGHT = "exportsetup_dialog_window_height";

        public boolean showForItems()
        {
            return false;
        }

        public boolean showForEntries()
        {
            return canExport() && hasNormalActionEligibleTarget();
        }

        public boolean showForView()
        {
            return canExport();
        }

        public int showToolMode()
        {
            return canExport() ? -1 : 0;
        }

        protected boolean canExport()
        {
            return context.getSecurityManager().checkPermissionQ(Permission.EXPORT);
        }

        public String getItemDisplayName()
        {
            return getEntryDisplayName();
        }

        public String getEntryDisplayName()
        {
            return getTargetEntryDisplayName("action_Export_entry", getToolDisplayName());
        }

        public String getViewDisplayName()
        {
            return i18n.core("action_Export_view");
        }

        /**
         * Uses the view label key, so the tool and the view show the same text.
         */
        public String getToolDisplayName()
        {
            return i18n.core("action_Export_view");
        }

        public String getWindowUrl()
        {
            return getExportSetupURL(context);
        }

        public String getWindowName()
        {
            return "";
        }

        public String getWindowFeatures()
        {
            // Each of the three user-agent properties may be null; width and height are added only
            // when present.
            UserAgent ua = context.getUserAgent();
            String width = ua.getProperty(EXPORT_SETUP_DIALOG_WINDOW_WIDTH);
            String height = ua.getProperty(EXPORT_SETUP_DIALOG_WINDOW_HEIGHT);
            String features = ua.getProperty(EXPORT_SETUP_DIALOG_WINDOW_FEATURES);
            if (width != null) features += ",width=" + width;
            if (height != null) features += ",height=" + height;
            // With both sizes set, the quote-plus pieces splice a getSizeAndPosition(width,height)
            // call into the quoted script text that carries the features. For width 600 and height
            // 400 the tail is ,width=600,height=400'+getSizeAndPosition(600,400)+'.
            if (width != null && height != null) features += "'+getSizeAndPosition(" + width + "," + height + ")+'";
            return features;            
        }
    }

    protected static class ExportHandler extends RedirectViewActionHandler
    {
        @Override
        protected final String getRedirectUrl()
        {
            // Redirects to the same URL the popup opens.
            return getExportSetupURL(context);
        }
    }

    public static final String EXPORT_SETUP_VIEW_TYPE = "exportsetup";

    public static final String getExportSetupURL(Context context)
    {
        // Starts from copy() of the current URL; drafts, collection, title, entryid and curentry
        // are passed to keepParameter, and the type becomes exportsetup.
        TractionUrl url = context.getUrl().copy();
        url.keepParameter("drafts");

        url.setParameter("type", EXPORT_SETUP_VIEW_TYPE);
        url.keepParameter("collection");
        url.keepParameter("title");
        url.keepParameter("entryid");
        url.keepParameter("curentry");
        url.keepParameter("collection");
        // The date range, brief mode, entry-type and author filters, and the max, min, cvol, ts
        // and tm parameters are dropped from the setup URL.
        url.removeEdate();
        url.removeSdate();
        url.removeBrief();
        url.removeEntryTypeFilter();
        url.removeAuthorFilter();
        url.removeParameter("max");
        url.removeParameter("min");

        url.removeParameter("cvol");
        url.removeParameter("ts");
        url.removeParameter("tm");
        return url.toString();
    }

    @Override
    public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
    {
        return false; // valid
    }

    public ViewActionDisplay createActionDisplay()
    {
        return new ExportDisplay();
    }

    public ViewActionHandler createActionHandler()
    {
        return new ExportHandler();
    }

}
