/*
 * Handles the new-project action by redirecting the response to the server setup page for
 * "projects", with a parameter appended that selects the projects-add tab.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class NewProjectHandler extends ViewActionHandler {


  /* (non-Javadoc)
   * @see com.bralatix.sdk.view.ViewActionHandler#execute()
   */
  public void execute() throws IOException {
    TractionUrlGenerator gen = context.getUrl().getUrlGenerator();
    TractionResponse res = context.getResponse();

    res.sendRedirect(gen.serverSetup("projects") + "&projects_tab=projects-add");
  }

}
