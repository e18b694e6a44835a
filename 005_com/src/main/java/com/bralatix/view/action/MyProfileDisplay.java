/*
 * Describes an action shown only as a tool, pointing at the current user's details page. It has a
 * fixed localized label and is hidden for items, entries and the view. MyProfileHandler redirects
 * to the same details URL.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewActionDisplay;

class MyProfileDisplay extends ViewActionDisplay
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
    return i18n.core("action_MyProfile_tool");
  }


  @Override
  public String getWindowUrl()
  {
    return context.getUrl().getUrlGenerator().userDetails(context.getUser());
  }


  @Override
  public String getWindowName()
  {
    return null;
  }


}
