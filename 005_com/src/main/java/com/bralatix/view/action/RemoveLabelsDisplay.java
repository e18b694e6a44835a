/*
 * Offers the remove-labels action only on the entry menu, under the display name given to the
 * constructor, and only to users whose permissions allow reclassifying in the default request's
 * project. The permission check runs once in init and is kept in show, so init must run before the
 * show methods are asked; until then showForEntries returns false.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;

/** Implement the ViewActionDisplay using user permissions. */
class RemoveLabelsDisplay
  extends ViewActionDisplay
{
private com.bralatix.sdk.Project project = null;
private boolean show = false;
private String display = null;

public RemoveLabelsDisplay(String display)
  { this.display = display; }

public void init(ViewAction action, Context context, Icon itemicon, Icon entryicon, Icon viewicon, Icon toolicon)
  { super.init(action,context,itemicon,entryicon,viewicon,toolicon);
    project = context.getDefaultJournalRequest().getProject();
    // Caching the result here means each later showForEntries call reuses this one permission
    // lookup.
    show = context.getUser().getPermissions(project, context).canReclassify(); }

public boolean showForItems()
{
    return false;
}

public boolean showForEntries()
{
    return show;
}

public boolean showForView()
{
    return false;
}

public String getItemDisplayName()
{
    return null;
}

public String getEntryDisplayName()
{
    return display;
}

public String getViewDisplayName()
{
    return null;
}
}
