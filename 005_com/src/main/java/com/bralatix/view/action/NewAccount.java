/*
 * Offers creating a new user account as a tool, shown only when the security manager allows
 * creating users. In the browser the click runs a script chosen from the current skin. The
 * handler's fallback redirects to the server setup people page with the add tab selected.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

public class NewAccount extends ViewAction {

  protected static class NewAccountDisplay extends ViewActionDisplay {
    public NewAccountDisplay() {
      super();
    }

    public boolean showForItems() { return false; }
    public boolean showForEntries() { return false; }
    public boolean showForView() { return false; }

    /**
     * Returns -1 when the user may create new users and 0 otherwise.
     */
    public int showToolMode() {
        if(context.getSecurityManager().checkCreateNewUserQ()) {
            return -1;
        }
        return 0;
    }
    
    /**
     * override the ViewActionDisplay javascript to open the new account
     * dialog suited to the current skin.
     */
    public String getJavascript(String formId) {
        // The YUI branch yields 1 when the controller exists and newAccount returns true. It
        // yields 0 otherwise, including when the controller is missing.
        if (context.getViewAssembly().getSkin().isGwtRpcSkin()) {
            // GWT RPC skins open the new account dialog
            return "Proteus.showNewAccountDialog(); return false;";  
        } else {
            // other skins go through the YUI admin controller
            return "(YAHOO.traction.AdminController)?(YAHOO.traction.AdminController.newAccount()?1:0):0";
        }
    }
  }

  protected static class NewAccountHandler extends ViewActionHandler {

    public void execute() throws IOException {
      TractionUrlGenerator gen = context.getUrl().getUrlGenerator();
      HttpResponse res = context.getHttpResponse();
      // The people_tab value is added after the generated setup URL with "&", so the add tab opens
      // directly.
      res.sendRedirect(gen.serverSetup("people") + "&people_tab=people-add"); //$NON-NLS-1$
    }
  }

  @Override
  public boolean validateConfiguration(Configuration props, PrintWriter errStream) {
      return false;
  }

  @Override
  public ViewActionDisplay createActionDisplay() {
    return new NewAccountDisplay();
  }

  @Override
  public ViewActionHandler createActionHandler() {
    return new NewAccountHandler();
  }
}
