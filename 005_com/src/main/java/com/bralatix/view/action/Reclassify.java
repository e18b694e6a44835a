/*
 * Launches reclassification of an entry from the item, entry, view or tool menus, when the user
 * holds the reclassify right. If the entry in scope, or else the view's entry, has a class that
 * supplies a reclassify form factory, the display switches to a GWT form action. The action's
 * properties then carry that form's name, the entry's fqid and any onsave URL parameter. Without a
 * form factory, the GWT settings fall back to the superclass defaults.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

public class Reclassify extends AbstractEntryFormLauncherViewAction {
  
  protected class ReclassifyDisplay extends AbstractEntryFormLauncherViewAction.AbstractEntryFormLauncherDisplay {
    protected ReclassifyDisplay() {
    }
    
    private boolean canReclassify() {
      // The cast picks the Project overload. The right is checked with no specific project.
      return context.getSecurityManager().checkReclassifyQ((Project) null);
    }
    
    @Override
    public boolean showForItems() {
      return canReclassify();
    }
    
    @Override
    public boolean showForEntries() {
      // Entry menus also need an eligible target, which item and view menus do not.
      return canReclassify() && hasNormalActionEligibleTarget();
    }
    
    @Override
    public boolean showForView() {
      return canReclassify();
    }
    
    @Override
    public int showToolMode() {
      return 1;
    }
    
    @Override
    public String getItemDisplayName() {
      return i18n.core("action_Reclassify_item");
    }
    
    @Override
    public String getEntryDisplayName() {
      return i18n.core("action_Reclassify_entry");
    }
    
    @Override
    public String getViewDisplayName() {
      return i18n.core("action_Reclassify_view");
    }
    
    @Override
    public String getToolDisplayName() {
      return i18n.core("action_Reclassify_tool");
    }
    
    /**
     * Resolves the entry again on each call, so getUseGwtAction, getGwtActionKey and
     * setGwtActionProperties each see the current scope. It returns null when there is no entry or
     * its class has no reclassify form factory.
     */
    protected FormFactory getFormFactory() {
      Entry entry = getEntryFromScopeOrView();
      if (entry == null) {
        return null;
      }
      return entry.getEntryClass().getReclassifyFormFactory();
    }
    
    @Override
    public final boolean getUseGwtAction() {
      return getFormFactory() != null;
    }
    
    @Override
    protected void setGwtActionProperties(GetPutProperty gwtActionProps) {
      FormFactory newFormFactory = getFormFactory();
      // Writes no properties at all when either the form factory or the entry is missing, leaving
      // the property set as it was.
      if (newFormFactory == null) {
        return;
      }
      Entry entry = getEntryFromScopeOrView();
      if (entry == null) {
        return;
      }
      SimpleProperties.saveString(gwtActionProps, "form", newFormFactory.getName());
      SimpleProperties.saveLong(gwtActionProps, "fqid", entry.getTractionId().getFqid());
      // The onsave request parameter is passed on only when present, so the form receives no empty
      // key.
      String onSave = context.getUrl().getParameter("onsave");
      if (onSave != null) {
        SimpleProperties.saveString(gwtActionProps, "onsave", onSave);
      }
    }
    
    @Override
    public String getGwtActionKey() {
      FormFactory newFormFactory = getFormFactory();
      if (newFormFactory == null) {
        return super.getGwtActionKey();
      }
      return "form";
    }
  }
  
  protected static class ReclassifyHandler extends ViewActionHandler {
    @Override
    public final void execute() throws IOException {
    }
  }
  
  @Override
  public boolean validateConfiguration(final Configuration configuration, final PrintWriter errorStream) {
    return false;
  }
  
  @Override
  public ViewActionDisplay createActionDisplay() {
    return new ReclassifyDisplay();
  }
  
  @Override
  public ViewActionHandler createActionHandler() {
    return new ReclassifyHandler();
  }
}
