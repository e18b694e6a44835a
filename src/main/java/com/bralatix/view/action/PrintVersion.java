/*
 * Provides a view-level print tool that either runs the browser's print dialog through script or
 * opens the print-version URL from the view's URL generator. useWindowPrint makes the choice by
 * reading the printversion_use_javascript_print boolean from the view assembly configuration and
 * from the main entry's class configuration. If either is true, the script is used. getJavascript
 * and getWindowUrl are complementary, so exactly one of them returns a value for a given context.
 * The handler ignores the flag and always redirects to the normal print URL.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/**
 * this action is either a window with the URL or a JS print dialog box,
 * depending on if useWindowPrint() is enabled.
 */
public class PrintVersion extends ViewAction
{

    public PrintVersion(Configuration config)
    {
        super(config);
    }
    
    /**
     * Configuration key read both from the view assembly and from the main entry's class; a
     * missing value counts as false in both places.
     */
    public static final String VIEW_PROP_NAME_PRINT_VERSION_USE_JAVASCRIPT_PRINT = "printversion_use_javascript_print";

    public ViewActionDisplay createActionDisplay(Context context)
    {
        return new PrintVersionDisplay(context);
    }

    public ViewActionHandler createActionHandler(Context context)
    {
        return new PrintVersionHandler(context);
    }

    public static final String getNormalPrintUrl(Context context)
    {
        return context.getOriginalUrl().getUrlGenerator().print(context);
    }
    
    protected class PrintVersionDisplay extends AbstractViewActionDisplay
    {
        public PrintVersionDisplay(Context context)
        {
            super(context);
        }
        
        /**
         * True when either configuration source enables script printing. For example, a view left
         * at the default false whose main entry class sets the key true still yields true.
         */
        protected boolean useWindowPrint()
        {
            if (viewUseWindowPrint() || mainEntryUseWindowPrint())
                return true;
            return false;
        }
        
        protected boolean viewUseWindowPrint()
        {
            return context.getViewAssembly().getConfiguration().getBooleanProperty(
                    VIEW_PROP_NAME_PRINT_VERSION_USE_JAVASCRIPT_PRINT, false);
        }

        protected boolean mainEntryUseWindowPrint()
        {
            // With no main entry in the view, only the view setting can enable script printing.
            Entry entry = context.getTractionView().getMainEntry();
            if (entry != null)
                return entry.getEntryClass().getConfiguration().getBooleanProperty(
                        VIEW_PROP_NAME_PRINT_VERSION_USE_JAVASCRIPT_PRINT, false);
            return false;
        }
        
        /**
         * The tool is offered for the whole view only, never per item or per entry, which is why
         * the item and entry display names return null.
         */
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
            return i18n.core("action_PrintVersion_tool");
        }

        public String getToolDisplayName()
        {
            return i18n.core("action_PrintVersion_tool");
        }

        public String getJavascript(String opttype)
        {
            if (useWindowPrint())
                return "window.print();";
            return null;
        }
        
        public String getWindowUrl()
        {
            if (useWindowPrint())
                return null;
            return PrintVersion.getNormalPrintUrl(context);
        }
    }
    
    protected class PrintVersionHandler extends RedirectViewActionHandler
    {
        public PrintVersionHandler(Context context)
        {
            super(context);
        }

        protected final String getRedirectUrl()
        {
            return PrintVersion.getNormalPrintUrl(context);
        }
    }
}
