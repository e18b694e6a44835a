package com.bralatix.view.action;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewActionDisplay;

/** ViewActionDisplay implementation to support the action to configure a Project */
class ProjectSetupDisplay
  extends ViewActionDisplay
{
public ProjectSetupDisplay()
  { }


/** Show this action on the item menu? False. */
public boolean showForItems()
  { return false; }

/** Show this action on the entry menu? False. */
public boolean showForEntries()
  { return false; }

/** Show this action on the view menu? False. */
public boolean showForView()
  { return false; }

/** Show this action on the tool toolbar? Yes, only if the
    User is a ServerAdmin, or is an Admin in AT LEAST ONE Project
    of the default JournalRequest Projects */
public int showToolMode()
  { boolean isProjectAdmin = false;
    // Server admins skip the per-project scan entirely; everyone else is checked project by
    // project against the projects of the default request.
    TractionSecurityManager security = context.getSecurityManager();;
    if(!security.checkServerAdminQ()) 
    { Project [] projects = context.getDefaultJournalRequest().getProjects();
      for(Project project : projects)
      { if(security.checkAdminQ(project))
        { isProjectAdmin = true;
          // One administered project is enough to show the tool, so the scan stops at the first
          // match.
          break; }
      }
    } else isProjectAdmin = true;
    
    // -1 shows the tool and 0 hides it; the same pair is used by the ServerSetup and ShowCollector
    // displays.
    return (isProjectAdmin ? -1
                           : 0); }

/* Does not make sense, will never display anywhere */
public String getItemDisplayName()
  { return null; }
/**
 * Null names keep this action off the item, entry and view menus, which the showFor methods
 * already turn off.
 */
public String getEntryDisplayName()
  { return null; }
public String getViewDisplayName()
  { return null; }

public String getToolDisplayName()
  { return i18n.core("action_ProjectSetup_tool"); }

/** Get the destination location in a new window. Set to the
    generic project list unless there is an obvious/single
    Project to target. */
public String getWindowUrl()
  { Project target = null;
    
    // If user is not a server admin, use the single administered project
    if(!context.getSecurityManager().checkServerAdminQ())
    { Project [] admin = context.getJournal().getProjects(context).getAdminister();
      // The project is targeted only when exactly one is administered; zero or several fall
      // through to the request's projects.
      if(admin != null && admin.length == 1)
        target = admin[0]; }
    
    // Default to current request
    if(target == null)
    { Project [] reqprojects = context.getDefaultJournalRequest().getProjects();
      // Same rule for the request: only a single project becomes the target, otherwise the generic
      // setup page is used.
      if(reqprojects != null && reqprojects.length == 1)
        target = reqprojects[0]; }
    
    // Without a single target, fall back to the generic project setup
    return (target != null ? context.getUrl().getUrlGenerator().projectSetup(target)
                           : context.getUrl().getUrlGenerator().projectSetup()); }

public String getWindowName()
  { return null; }
}
