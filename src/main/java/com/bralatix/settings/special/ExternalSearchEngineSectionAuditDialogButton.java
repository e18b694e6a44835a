/*
 * A button whose scope setup returns false when the server has no search engines, and otherwise
 * defers to Button.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Button;

public final class ExternalSearchEngineSectionAuditDialogButton
  extends Button
{
  // -------------------------------------------------------------------------
  // CONSTRUCTION
  // -------------------------------------------------------------------------
  public ExternalSearchEngineSectionAuditDialogButton(Configuration config) {
    super(config);
  }
  
  // -------------------------------------------------------------------------
  // BEHAVIOUR
  // -------------------------------------------------------------------------
  @Override
  public final boolean modifyScope(Scope scope) {
    // When there are no engines, it returns without calling the superclass, so none of the
    // button's scope setup happens.
    if (ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines().isEmpty())
      return false;

    return super.modifyScope(scope);
  }
}
