/*
 * Shows the server-setup action only on the tool toolbar and only to server administrators. The
 * tool opens the server setup URL from the URL generator, while the item, entry and view menus
 * never list it.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewActionDisplay;

/** ViewActionDisplay implementation to support the action to configure the Server. */
class ServerSetupDisplay
  extends ViewActionDisplay
{
public ServerSetupDisplay()
  { }


public boolean showForItems()
  { return false; }

public boolean showForEntries()
  { return false; }

public boolean showForView()
  { return false; }

/**
 * Gives -1 for server administrators and 0 for everyone else, the same pair the project setup and
 * collector displays return.
 */
public int showToolMode()
  { return context.getUser().getServerPerms(context).isServerAdmin() ? -1 : 0; }

public String getItemDisplayName()
  { return null; }

public String getEntryDisplayName()
  { return null; }

public String getViewDisplayName()
  { return null; }

public String getToolDisplayName()
  { return i18n.core("action_ServerSetup_tool"); }

public String getWindowUrl()
  { return context.getUrl().getUrlGenerator().serverSetup(); }

public String getWindowName()
  { return null; }
}
