/*
 * Offers a printable version of the current view, shown only at view level. The display picks one
 * of two routes: it runs the browser's window.print() in place, or it opens the normal print URL
 * in a window. It takes the script route when the boolean property named by the constant is true
 * in the view assembly's configuration or in the main entry's class configuration. The handler
 * always redirects to the normal print URL, whatever that property says.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

public class PrintVersion extends ViewAction {
  /**
   * Configuration key read from two places, the view assembly and the main entry's class; either
   * one set to true is enough to use window.print().
   */
  public static final String VIEW_PROP_NAME_PRINT_VERSION_USE_JAVASCRIPT_PRINT = "printversion_use_javascript_print";
  
  /**
   * Builds the print URL from the context's original URL rather than its current one, so the
   * display and the handler share the same target.
   */
  public static final String getNormalPrintUrl(final Context context) {
    return context.getOriginalUrl().getUrlGenerator().print(context);
  }
  
  protected static class PrintVersionDisplay extends ViewActionDisplay {
    /**
     * True when either source enables the property; for example, view false and main entry class
     * true gives true.
     */
    protected boolean useWindowPrint() {
      if (!viewUseWindowPrint() && !mainEntryUseWindowPrint()) {
        return false;
      } else {
        return true;
      }
    }
    
    protected boolean viewUseWindowPrint() {
      return context.getViewAssembly().getConfiguration().getBooleanProperty(VIEW_PROP_NAME_PRINT_VERSION_USE_JAVASCRIPT_PRINT, false);
    }
    
    /**
     * A view with no main entry falls back to false, so only the view assembly's setting counts.
     */
    protected boolean mainEntryUseWindowPrint() {
      Entry mainEntry = context.getTractionView().getMainEntry();
      if (mainEntry != null) {
        return mainEntry.getEntryClass().getConfiguration().getBooleanProperty(VIEW_PROP_NAME_PRINT_VERSION_USE_JAVASCRIPT_PRINT, false);
      } else {
        return false;
      }
    }
    
    @Override
    public String getJavascript(final String opttype) {
      // getJavascript and getWindowUrl both test useWindowPrint, so exactly one of them returns a
      // non-null value: the script or the URL.
      if (useWindowPrint()) {
        return "window.print();";
      } else {
        return null;
      }
    }
    
    @Override
    public String getWindowUrl() {
      if (useWindowPrint()) {
        return null;
      } else {
        return getNormalPrintUrl(context);
      }
    }
    
    @Override
    public boolean showForItems() {
      return false;
    }
    
    @Override
    public boolean showForEntries() {
      return false;
    }
    
    @Override
    public boolean showForView() {
      return true;
    }
    
    @Override
    public int showToolMode() {
      return -1;
    }
    
    @Override
    public String getItemDisplayName() {
      return null;
    }
    
    @Override
    public String getEntryDisplayName() {
      return null;
    }
    
    @Override
    public String getViewDisplayName() {
      return i18n.core("action_PrintVersion_tool");
    }
    
    @Override
    public String getToolDisplayName() {
      return i18n.core("action_PrintVersion_tool");
    }
  }
  
  protected static class PrintVersionHandler extends ViewActionHandler {
    @Override
    public void execute() throws IOException {
      final HttpResponse res = context.getHttpResponse();
      // Sends the redirect with no check of the window-print setting, so this path always yields
      // the normal print page.
      res.sendRedirect(getNormalPrintUrl(context));
    }
  }
  
  @Override
  public boolean validateConfiguration(final Configuration configuration, final PrintWriter errorStream) {
    return false;
  }
  
  @Override
  public ViewActionDisplay createActionDisplay() {
    return new PrintVersionDisplay();
  }
  
  @Override
  public ViewActionHandler createActionHandler() {
    return new PrintVersionHandler();
  }
  
}
