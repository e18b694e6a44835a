/*
 * Routes the action's display through one subclass hook: createActionDisplay is final and returns
 * whatever getCreateOrUpdateEntryFormLauncherDisplay supplies, and displays of this kind must
 * report whether an entry already exists.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.view.ViewActionDisplay;

public abstract class AbstractCreateOrUpdateEntryFormLauncherViewAction extends AbstractEntryFormLauncherViewAction {
  protected abstract class CreateOrUpdateEntryFormLauncherDisplay extends AbstractEntryFormLauncherDisplay {
    protected CreateOrUpdateEntryFormLauncherDisplay() {
    }
    
    protected abstract boolean hasExistingEntry();
  }

  protected abstract ViewActionDisplay getCreateOrUpdateEntryFormLauncherDisplay();
  
  @Override
  public final ViewActionDisplay createActionDisplay() {
    return getCreateOrUpdateEntryFormLauncherDisplay();
  }
}
