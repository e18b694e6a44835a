/*
 * Adds the current items, entry or view to the collector. The display is hidden from visitors, and
 * its display-name getters set a flag that decides how it opens: item and entry actions open a
 * popup window at a collector URL, while view and tool actions return JavaScript instead. The
 * handler redirects to the collector view with the same form and add-ids parameters. Because of
 * the flag, a display-name getter must be called before getWindowUrl, getWindowFeatures or
 * getFormTargetOpenJS for the result to match that action.
 */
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

/**
 * An action for collecting items.
 */
public class CollectAdd extends ViewAction
{
    /**
     * The URL to open a new collector
     */
    public static final String COLLECTOR_URL = TractionUrlGenerator.getReadWriteFormAction(null) + "?type=collector";

    /**
     * The collector window name
     */
    public static final String COLLECTOR_WINDOW = "CollectorWindow";

    // ------------------------------------
    // Traction variables for modern window
    // ------------------------------------
    /**
     * The system variable name for the modern collector window features.
     */
    public static final String MODERN_COLLECTOR_WINDOW_FEATURES = "modern_collector_window_features";

    /**
     * The system variable name for the modern collector window width.
     */
    public static final String MODERN_COLLECTOR_WINDOW_WIDTH = "modern_collector_window_width";

    /**
     * The system variable name for the modern collector window height.
     */
    public static final String MODERN_COLLECTOR_WINDOW_HEIGHT = "modern_collector_window_height";

    /**
     * The system variable name for the modern collector select size.
     */
    public static final String MODERN_COLLECTOR_SELECT_SIZE = "modern_collector_select_size";

    /**
     * The system variable name for the modern collector select width.
     */
    public static final String MODERN_COLLECTOR_SELECT_WIDTH_PX = "modern_collector_select_width_px";

    /**
     * Get the javascript string needed to open the entry collector.
     * 
     * @param context The rendering request's {@link Context}; not null
     * @return The JavaScript method call.
     */
    public static final String getCollectorOpenJS(Context context)
    {
        // The returned call is fixed text and does not depend on the context; getFormTargetOpenJS
        // escapes it before use.
        return "showCollector();";
    }

    protected class CollectAddDisplay extends AbstractViewActionDisplay
    {
        /**
         * State shared across calls on one display. The display-name getters write it, and the
         * window and JavaScript getters read it. It starts false, so before any getter is called
         * the window-based path is taken.
         */
        private boolean isForView = false;

        public CollectAddDisplay(Context context)
        {
            super(context);
        }

        @Override
        public boolean showForItems()
        {
            return !context.getUser().isVisitor();
        }

        @Override
        public boolean showForEntries()
        {
            return !context.getUser().isVisitor();
        }

        @Override
        public boolean showForView()
        {
            return !context.getUser().isVisitor();
        }

        @Override
        public int showToolMode()
        {
            // Visitors get mode 0 and all other users get 3, matching the three show methods,
            // which also hide the action only from visitors.
            return context.getUser().isVisitor() ? 0 : 3;
        }

        @Override
        public String getItemDisplayName()
        {
            // Item and entry actions clear the flag, so getWindowUrl and getWindowFeatures return
            // values and getFormTargetOpenJS returns null.
            isForView = false;
            return i18n.core("action_CollectAdd_item");
        }

        @Override
        public String getEntryDisplayName()
        {
            isForView = false;
            return i18n.core("action_CollectAdd_entry");
        }

        @Override
        public String getViewDisplayName()
        {
            // View and tool actions set the flag, so the window getters return null and the
            // collector is opened through getFormTargetOpenJS instead.
            isForView = true;
            return i18n.core("action_CollectAdd_view");
        }

        @Override
        public String getToolDisplayName()
        {
            isForView = true;
            return i18n.core("action_CollectAdd_tool");
        }

        @Override
        public String getWindowUrl()
        {
            if (isForView)
            {
                return null;
            }
            // Built from a copy of the current URL, rebased on the read-write form action and
            // given the collector type, the collector_new form and the add-ids action. These are
            // the same parameters the handler's redirect sets.
            TractionUrl url = context.getUrl().copy();
            url.setBase(TractionUrlGenerator.getReadWriteFormAction());

            url.setType("collector");
            url.setParameter("form", "collector_new");
            url.setParameter("collector_action", CollectorFormParser.Action.ADD_IDS.getValue());
            return url.toString();
        }

        @Override
        public String getWindowName()
        {
            return COLLECTOR_WINDOW;

        }

        @Override
        public String getWindowFeatures()
        {
            if (isForView)
            {
                return null;
            }
            // Window features come from the user agent and the modern collector system variables
            // for features, width and height.
            return ViewActionDisplay.findWindowFeatures(context.getUserAgent(), MODERN_COLLECTOR_WINDOW_FEATURES, MODERN_COLLECTOR_WINDOW_WIDTH, MODERN_COLLECTOR_WINDOW_HEIGHT);
        }
        @Override
        public String getFormTarget()
        {
            return COLLECTOR_WINDOW;
        }

        @Override
        public String getFormTargetOpenJS()
        {
            if (isForView)
            {
                // Each single quote is replaced by the two backslashes of the Java literal
                // followed by a quote. With the current text, showCollector();, there are no
                // quotes, so it passes through unchanged.
                return StringUtil.findReplace(getCollectorOpenJS(context), "'", "\\\\'");
            }
            return null;
        }
    }

    protected class CollectAddHandler extends RedirectViewActionHandler
    {
        public CollectAddHandler(Context context)
        {
            super(context);
        }

        @Override
        protected final String getRedirectUrl()
        {
            // The redirect goes to the collector view; the form and add-ids parameters must stay
            // in step with getWindowUrl.
            TractionUrl url = getForwardActionToViewUrl("collector");
            url.setParameter("form", "collector_new");
            url.setParameter("collector_action", CollectorFormParser.Action.ADD_IDS.getValue());

            return url.toString();
        }
    }

    public CollectAdd(Configuration config)
    {
        super(config);
    }

    @Override
    public ViewActionDisplay createActionDisplay(Context viewContext)
    {
        return new CollectAddDisplay(viewContext);
    }

    @Override
    public ViewActionHandler createActionHandler(Context context)
    {
        return new CollectAddHandler(context);
    }
}
