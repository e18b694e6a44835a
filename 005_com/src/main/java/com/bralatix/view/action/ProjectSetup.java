/*
 * Links to the project setup page as a tool, never as an item, entry or view action. The tool mode
 * depends on admin rights: server admins and admins of any project in the request get -1, and
 * everyone else gets 0. The window URL aims at one project when that project can be chosen without
 * doubt, and otherwise at the general setup page. The handler redirects to setup for the target's
 * project, or for the request's default project when there is no target.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

public class ProjectSetup extends ViewAction {
  
  protected static class ProjectSetupDisplay extends ViewActionDisplay {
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
      return false;
    }
    
    @Override
    public int showToolMode() {
      // A server admin skips the project loop entirely. Any other user needs admin rights on at
      // least one requested project, and the loop stops at the first match. An empty project array
      // leaves the result false, which gives 0.
      boolean isProjectAdmin = false;
      final TractionSecurityManager security = context.getSecurityManager();
      if ( !security.checkServerAdminQ()) {
        final Project[] projects = context.getDefaultJournalRequest().getProjects();
        for (final Project project : projects) {
          if (security.checkAdminQ(project)) {
            isProjectAdmin = true;
            break;
          }
        }
      } else {
        isProjectAdmin = true;
      }
      return isProjectAdmin ? -1 : 0;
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
      return null;
    }
    
    @Override
    public String getToolDisplayName() {
      return i18n.core("action_ProjectSetup_tool");
    }
    
    @Override
    public String getWindowUrl() {
      Project target = null;
      // Only users who are not server admins take their administered projects into account. A
      // single administered project becomes the target; with two or more, this step picks none.
      if ( !context.getSecurityManager().checkServerAdminQ()) {
        final Project[] admin = context.getJournal().getProjects(context).getAdminister();
        if (admin != null && admin.length == 1) {
          target = admin[0];
        }
      }
      // Falls back to the request's projects, and only when there is exactly one. For example, a
      // user who administers A and B while the request names only C gets C.
      if (target == null) {
        final Project[] reqprojects = context.getDefaultJournalRequest().getProjects();
        if (reqprojects != null && reqprojects.length == 1) {
          target = reqprojects[0];
        }
      }
      // With no single project found, the setup URL is generated without a project.
      return (target != null) ? context.getUrl().getUrlGenerator().projectSetup(target) : context.getUrl().getUrlGenerator().projectSetup();
    }
    
    @Override
    public String getWindowName() {
      return null;
    }
  }
  
  protected static class ProjectSetupHandler extends ViewActionHandler {
    @Override
    public void execute() throws IOException {
      final HttpResponse res = context.getHttpResponse();
      final TractionId target = getTargetId();
      // The target id's project wins over the default journal request's project.
      final Project project = target != null ? target.getProject() : context.getDefaultJournalRequest().getProject();
      res.sendRedirect(context.getUrl().getUrlGenerator().projectSetup(project));
    }
  }
  
  @Override
  public ViewActionDisplay createActionDisplay() {
    return new ProjectSetupDisplay();
  }
  
  @Override
  public ViewActionHandler createActionHandler() {
    return new ProjectSetupHandler();
  }
  
  @Override
  public boolean validateConfiguration(final Configuration configuration, final PrintWriter errorStream) {
    return false;
  }
  
}
