/*
 * Title provider whose scope hook sets the main journal request as the scope's current request and
 * always reports success.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.sdl.Scope;

public class GenericSdlTitleProvider extends SdlTitleProvider {
  public GenericSdlTitleProvider(ViewAssembly assembly) {
    super(assembly);
  }

  @Override
  protected boolean modifyScope(Scope scope) {
    scope.setCurrentJournalRequest(getMainJournalRequest());
    return true;
  }
}
