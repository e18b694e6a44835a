package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.form.CollectorFormParser;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Brings up the collection window.  It adds any entry or any item (depending on
 * what the current "current item" is) to the collection,
 * and brings up the collection window with the added entries, so the
 * current collection can be seen.
 *
 */
public class CollectAdd extends ViewAction {
  /**
   * Built once at class load from the form action base with no context.
   */
  public static final String COLLECTOR_URL = TractionUrlGenerator.getReadWriteFormAction(null) + "?type=collector";

  // The name of the popup collector window
  public static final String COLLECTOR_WINDOW = "CollectorWindow";

  // The features of the popup collector window
  public static final String MODERN_COLLECTOR_WINDOW_FEATURES = "modern_collector_window_features";
  public static final String MODERN_COLLECTOR_WINDOW_WIDTH = "modern_collector_window_width";
  public static final String MODERN_COLLECTOR_WINDOW_HEIGHT = "modern_collector_window_height";
  public static final String MODERN_COLLECTOR_SELECT_SIZE = "modern_collector_select_size";
  public static final String MODERN_COLLECTOR_SELECT_WIDTH_PX = "modern_collector_select_width_px";


  /**
   * Returns the browser javascript to run when the collector is opened.
   *
   * @param context the context
   * @return Always returns {@code showCollector();}
   */
  public static final String getCollectorOpenJS(Context context) {
    return "showCollector();";
  }

  //**************************
  //  Display mode subclass
  //**************************


  protected static class CollectAddDisplay extends ViewActionDisplay {
    //True if the display state is currently set to be used only for Views and false if the display state is set for Entries or Items.
    private boolean isForView = false;

    public boolean showForView() {
      return !context.getUser().isVisitor();
    }

    public boolean showForItems() {
      return !context.getUser().isVisitor();
    }

    public boolean showForEntries() {
      return !context.getUser().isVisitor();
    }

    public int showToolMode() {
      // Visitors get mode 0, everyone else mode 3.
      return context.getUser().isVisitor() ?
          0:
            3;
    }

    public String getItemDisplayName() {
      isForView = false;
      return i18n.core("action_CollectAdd_item");
    }

    public String getEntryDisplayName() {
      isForView = false;
      return i18n.core("action_CollectAdd_entry");
    }

    public String getViewDisplayName() {
      isForView = true;
      return i18n.core("action_CollectAdd_view");
    }

    /**
     * Tool use counts as the view case, so the collector is opened by script rather than by a
     * window URL.
     */
    public String getToolDisplayName() {
      isForView = true;
      return i18n.core("action_CollectAdd_tool");
    }

    /**
     * Copies the current URL so its entry and item parameters travel to the collector form.
     */
    public String getWindowUrl() {
      if (isForView) {
        //For views the collector is opened with javascript instead - see getCollectorOpenJS
        return null;
      }
      TractionUrl url = context.getUrl().copy();
      url.setBase( TractionUrlGenerator.getReadWriteFormAction() );
      url.setType("collector");
      url.setParameter("form", "collector_new");
      url.setParameter("collector_action", CollectorFormParser.Action.ADD_IDS.getValue());

      return url.toString();
    }

    public String getWindowName() {
      return COLLECTOR_WINDOW;
    }

    public String getWindowFeatures() {
      if (isForView) {
        return null;
      }


      return ViewActionDisplay.findWindowFeatures(context.getUserAgent(),
                                           MODERN_COLLECTOR_WINDOW_FEATURES,
                                           MODERN_COLLECTOR_WINDOW_WIDTH,
                                           MODERN_COLLECTOR_WINDOW_HEIGHT);
    }

    public String getFormTarget() {
      return COLLECTOR_WINDOW;
    }

    public String getFormTargetOpenJS() {
      // Single quotes are escaped for embedding in a quoted script string.
      return isForView ?
          StringUtil.findReplace(getCollectorOpenJS(context), "'", "\\\\'") :
            null;
    }
  }

  //**************************
  //  Handle mode subclass
  //**************************

  protected static class CollectAddHandler extends ViewActionHandler {
    @Override
    public void execute() throws IOException {
      // Keeps only the entry and item parameters the collector needs, then redirects to it.
      TractionUrl url = context.getUrl().copy();
      url.setType("collector");
      url.setParameter("collector_action", CollectorFormParser.Action.ADD_IDS.getValue());
      url.keepParameter("entryid");
      url.keepParameter("curentry");
      url.keepParameter("curitem");

      context.getHttpResponse().sendRedirect(url.toString());
    }
  }

  //*************************************
  //  Main <code>ViewAction</code> stuff
  //*************************************

  public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream) {
    return false;
  }

  public ViewActionDisplay createActionDisplay() {
    return new CollectAddDisplay();
  }

  public ViewActionHandler createActionHandler() {
    return new CollectAddHandler();
  }

}
