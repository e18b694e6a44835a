/*
 * Describes a tool action for creating an account. Whether it shows depends on
 * checkCreateNewUserQ, and the script that handles a click depends on the skin.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.view.ViewActionDisplay;

class NewAccountDisplay extends ViewActionDisplay
{

  public NewAccountDisplay()
  {
    super();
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
    return false;
  }


  @Override
  public int showToolMode()
  {
    return context.getSecurityManager().checkCreateNewUserQ() ? -1 : 0;
  }

  @Override
  public String getJavascript(String opttype)
  {
    // GWT RPC skins open a dialog and return false. Other skins yield 0 when
    // YAHOO.traction.AdminController is not defined.
    if (context.getViewAssembly().getSkin().isGwtRpcSkin())
    {
      return "Proteus.showNewAccountDialog(); return false;";
    }
    // The javascript returns 1 if intercepting the action and 0 if it fails.
    return "(YAHOO.traction.AdminController)?(YAHOO.traction.AdminController.newAccount()?1:0):0";
  }

}
