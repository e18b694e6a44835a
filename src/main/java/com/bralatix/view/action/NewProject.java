package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Opens the new project dialog or the setup page with the "add project" tab selected.
*/
public class NewProject extends ViewAction
{
  public NewProject(Configuration config)
  {
    super(config);
  }


  /**
   * Custom display which only shows the tool to server administrators.
   */
  protected class NewProjectDisplay extends AbstractViewActionDisplay
  {
    public NewProjectDisplay(Context context)
    {
      super(context);
    }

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
      // this could only be a tool
      return false;
    }

    
    @Override
    public int showToolMode()
    {
      // Shown as a tool only for server administrators; the display hides itself everywhere else.
      return (context.getSecurityManager().checkServerAdminQ()) ? -1 : 0;
    }
    
    
    @Override
    public String getJavascript(String opttype)
    {
      // GWT RPC skins open the dialog directly and return false, so the link is not followed.
      if (this.context.getViewAssembly().getSkin().isGwtRpcSkin()) {
        return "Proteus.openNewProjectDialog(); return false;";
      }
      // Other skins call the admin controller only if it is loaded; the expression yields 1 or 0
      // from its result, and 0 when the controller is absent.
      return "(YAHOO.traction.AdminController)?(YAHOO.traction.AdminController.newProject()?1:0):0";
    }

  }
  
  /**
   * Handler for when the new project action is executed. It should just redirect
   * a user to the projects setup page, where they can actually create a project.
   */
  protected final class NewProjectHandler extends AbstractViewActionHandler 
    {
    NewProjectHandler(Context context)
    {
      super(context);
    }


    /**
     * Send a redirect to the setup page setting specific tab. 
     * 
     * {@inheritDoc}
     */
    @Override
    public void execute() throws IOException {
      TractionUrlGenerator gen = this.context.getUrl().getUrlGenerator();
      TractionResponse res = this.context.getResponse();
      // The tab parameter is appended with "&", which assumes the setup URL already carries a
      // query string.
      res.sendRedirect(gen.serverSetup("projects") + "&projects_tab=projects-add");
    }
    }

  public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
  {
    // Always reports the configuration as not valid.
    return false;
  }

  @Override
  public ViewActionDisplay createActionDisplay(Context context)
  {
    return new NewProjectDisplay(context);
  }

  @Override
  public ViewActionHandler createActionHandler(Context context)
  {
    return new NewProjectHandler(context);
  }

}
