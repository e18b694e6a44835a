/*
 * Controls where the new-project action shows and which browser script it runs: it is hidden for
 * items, entries and the view, its tool mode depends on server-admin permission, and its script
 * depends on the active skin.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.view.ViewActionDisplay;

class NewProjectDisplay extends ViewActionDisplay {

  public NewProjectDisplay() {}

  /* (non-Javadoc)
   * @see com.bralatix.sdk.view.ViewActionDisplay#showForItems()
   */
  public boolean showForItems() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.view.ViewActionDisplay#showForEntries()
   */
  public boolean showForEntries() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.view.ViewActionDisplay#showForView()
   */
  public boolean showForView() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.view.ViewActionDisplay#showToolMode()
   */
  public int showToolMode() {
    // Server admins get -1 and every other user gets 0.
    return context.getUser().getServerPerms(context).isServerAdmin() ? -1 : 0;
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.view.ViewActionDisplay#getJavascript(java.lang.String)
   */
  public String getJavascript(String opttype) {
    // The opttype argument is ignored. The non-GWT expression yields 1 only when AdminController
    // exists and newProject() returns a truthy value, otherwise 0.
    if (context.getViewAssembly().getSkin().isGwtRpcSkin()) {
      return "Proteus.openNewProjectDialog(); return false;";
    } else {
      return "(YAHOO.traction.AdminController)?(YAHOO.traction.AdminController.newProject()?1:0):0";
    }
  }

}
