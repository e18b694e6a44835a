package com.bralatix.view.action;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

/** ViewActionHandler implementation to support the action to configure a Project */
class ProjectSetupHandler
  extends ViewActionHandler
{
public ProjectSetupHandler()
  { }

/** Execute the action by redirect to the ProjectSetup page in the
    current view */
public void execute()
  throws IOException
{ TractionResponse res = context.getResponse();
  TractionId target = getTargetEntry();
  // With no target entry the redirect goes to the request's own project, so setup still opens from
  // a view with nothing selected.
  Project project = (target != null ? target.getProject() : context.getDefaultJournalRequest().getProject());
  res.sendRedirect(context.getUrl().getUrlGenerator().projectSetup(project)); }
}
