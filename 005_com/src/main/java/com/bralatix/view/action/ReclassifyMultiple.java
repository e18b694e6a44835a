/*
 * Reclassifies several entries at once through a GWT form named "mrecat". It appears in entry and
 * view menus and as a tool only for users with the reclassify right, and never in item menus.
 * Whether the GWT action is used depends only on whether the skin supports GWT actions. The
 * handler is not meant to run: its execute throws UnsupportedOperationException.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

public class ReclassifyMultiple extends AbstractEntryFormLauncherViewAction {
  
  protected static class ReclassifyMultipleHandler extends ViewActionHandler {
    @Override
    public void execute() {
      throw new UnsupportedOperationException();
    }
  }
  
  protected class ReclassifyMultipleDisplay extends AbstractEntryFormLauncherViewAction.AbstractEntryFormLauncherDisplay {
    protected ReclassifyMultipleDisplay() {
    }
    
    private boolean canReclassify() {
      return context.getSecurityManager().checkReclassifyQ((Project) null);
    }
    
    @Override
    public boolean showForItems() {
      return false;
    }
    
    @Override
    public boolean showForEntries() {
      return canReclassify();
    }
    
    @Override
    public boolean showForView() {
      return canReclassify();
    }
    
    @Override
    public int showToolMode() {
      // Gives tool mode 3 with the reclassify right and 0 without it.
      return (canReclassify() ? 3 : 0);
    }
    
    @Override
    public String getEntryDisplayName() {
      return i18n.core("action_ReclassifyMultiple_entry");
    }
    
    @Override
    public String getViewDisplayName() {
      return i18n.core("action_ReclassifyMultiple_view");
    }
    
    @Override
    public String getToolDisplayName() {
      return i18n.core("action_ReclassifyMultiple_tool");
    }
    
    @Override
    public final boolean getUseGwtAction() {
      return skinSupportsGwtActions();
    }
    
    @Override
    public final String getGwtActionKey() {
      // The key follows the same skin check as getUseGwtAction, so a skin without GWT support gets
      // the superclass key.
      if (getUseGwtAction()) {
        return "form";
      } else {
        return super.getGwtActionKey();
      }
    }
    
    @Override
    protected final void setGwtActionProperties(final GetPutProperty gwtActionProps) {
      // These values are fixed and do not depend on the entry. Only singleProj varies, and it is
      // set only when getSingleProjFromUrl finds a value.
      SimpleProperties.saveString(gwtActionProps, "form", "mrecat");
      SimpleProperties.saveString(gwtActionProps, "pageaction", "smart");
      final String singleProjFromUrl = getSingleProjFromUrl();
      if (singleProjFromUrl != null) {
        gwtActionProps.putProperty("singleProj", singleProjFromUrl);
      }
    }
    
  }
  
  @Override
  public boolean validateConfiguration(final Configuration configuration, final PrintWriter errorStream) {
    return false;
  }
  
  @Override
  public ViewActionDisplay createActionDisplay() {
    return new ReclassifyMultipleDisplay();
  }
  
  @Override
  public ViewActionHandler createActionHandler() {
    return new ReclassifyMultipleHandler();
  }
}
