/*
 * Offers the collector as a toolbar-only action for any user who is not a visitor, opening
 * CollectAdd.COLLECTOR_URL in a named window.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.view.ViewActionDisplay;

class ShowCollectorDisplay
    extends ViewActionDisplay
{
public ShowCollectorDisplay()
{
}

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
  return false;
}

public int showToolMode()
{
    return (context.getUser().isVisitor() ? 0 : -1);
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
    return null;
}

/** The named window the collector opens in. */
public String getWindowName()
 {
    // A fixed name lets the browser reuse one collector window across clicks.
    return "CollectorWindow";
}

/** The window shows the collector form. */
public String getWindowUrl()
{
    return CollectAdd.COLLECTOR_URL;
}

public String getWindowFeatures()
 {
    UserAgent ua = context.getUserAgent();
    // The result sits inside a single-quoted script string, so the closing and reopening quotes
    // splice in a call: width 600 and height 400 give features'+getSizeAndPosition(600,400)+'.
    return ua.getProperty("modern_collector_window_features") + "'+getSizeAndPosition("+ua.getProperty("modern_collector_window_width")+","+ua.getProperty("modern_collector_window_height")+")+'";
}
}
