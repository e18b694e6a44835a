/*
 * Display settings for the deprecated action that adds newspage entries to the collector, offered
 * for items, entries and the whole view with a localized label for each. The form submits into a
 * popup named CollectorWindow, the same name getWindowName returns.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * Displays the Collect Newspage action.
 *
 * @deprecated See {@link CollectNewspage}
 */
@Deprecated
class CollectNewspageDisplay
    extends ViewActionDisplay
{
	@Override
    public boolean showForItems()
    {
        return true;
    }

    @Override
    public boolean showForEntries()
    {
        return true;
    }

    @Override
    public boolean showForView()
    {
        return true;
    }

	@Override
    public String getItemDisplayName()
	{
		return i18n.core("action_CollectNewspage_item");
	}

	@Override
    public String getEntryDisplayName()
    {
        return i18n.core("action_CollectNewspage_entry");
    }

	@Override
	public String getViewDisplayName()
	{
		return i18n.core("action_CollectNewspage_view");
	}

    @Override
    public String getWindowUrl()
    {
        TractionUrl base = context.getUrl().copy();
        base.setBase(FormUtil.getReadWriteFormAction());
        base.setType("collector");
        base.setParameter("Add Ids.", "");
        return base.toString();
    }

    @Override
    public String getWindowName()
    {
        return "CollectorWindow";
    }

    @Override
    public String getWindowFeatures()
    {
        UserAgent ua = context.getUserAgent();
        // The result ends up inside a single-quoted JavaScript string: "'+" closes the quote and
        // "+'" reopens it around a getSizeAndPosition call. For example, features "a=1", width 500
        // and height 400 give a=1'+getSizeAndPosition(500,400)+'.
        return ua.getProperty("modern_collector_window_features") +
               "'+" +
               "getSizeAndPosition" + '(' +
               ua.getProperty("modern_collector_window_width") + ',' +
               ua.getProperty("modern_collector_window_height") + ")+'";
    }

    @Override
    public String getFormTarget()
    {
        return "CollectorWindow";
    }
}
