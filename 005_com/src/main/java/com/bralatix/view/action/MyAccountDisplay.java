/*
 * Describes an action shown only as a tool, pointing at the current user's preferences page. It is
 * hidden for items, entries and the view, and its label and window URL come from the request
 * context. MyAccountHandler redirects to the same preferences URL, so the two must change
 * together.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewActionDisplay;

class MyAccountDisplay extends ViewActionDisplay
{

  @Override
  public boolean showForItems()
  {
    return false;
  }


  @Override
  public boolean showForEntries()
  {
    return false;
  }


  @Override
  public boolean showForView()
  {
    return false;
  }


  @Override
  public int showToolMode()
  {
    // Visitors can't have permissions
    if (context.getUser().isVisitor())
    {
      return 0;
    }
    // Only show if permissions allow
    if (!context.getSecurityManager().checkPermissionQ(Permission.USER_SETUP))
    {
      return 0;
    }
    return -1;
  }


  @Override
  public String getItemDisplayName()
  {
    return null;
  }


  @Override
  public String getEntryDisplayName()
  {
    return null;
  }


  @Override
  public String getViewDisplayName()
  {
    return null;
  }


  @Override
  public String getToolDisplayName()
  {
    // The localized text is followed by the user's name in brackets, so text "label" and name
    // "sam" give "label (sam)".
    return new StringBuilder(i18n.core("action_MyAccount_tool")).append(" (")
                                                                .append(context.getUser().getName())
                                                                .append(")")
                                                                .toString();
  }


  @Override
  public String getWindowUrl()
  {
    return context.getUrl().getUrlGenerator().userPreferences(context.getUser());
  }


  @Override
  public String getWindowName()
  {
    return null;
  }


}
