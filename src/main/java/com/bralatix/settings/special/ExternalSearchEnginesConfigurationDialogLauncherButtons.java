/*
 * A ForEachExternalSearchEngineControl that builds a SearchEngineControlButton for each search
 * engine passed to it, bound to that engine and its own configuration.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.settings.AdminControl;

public final class ExternalSearchEnginesConfigurationDialogLauncherButtons
  extends ForEachExternalSearchEngineControl
{
  // -------------------------------------------------------------------------
  // CONSTRUCTION
  // -------------------------------------------------------------------------
  public ExternalSearchEnginesConfigurationDialogLauncherButtons(Configuration config) {
    super(config);
  }
  
  // -------------------------------------------------------------------------
  // IMPLEMENT: ForEachExternalSearchEngineControl
  // -------------------------------------------------------------------------
  @Override
  protected final AdminControl createControl(Scope scope, SearchEngine engine, Configuration config) {
    // The scope is not needed here, because useConfig already holds the engine's settings under
    // its own name and a default sdleditor when needed.
    return new SearchEngineControlButton(config, engine);
  }
}
