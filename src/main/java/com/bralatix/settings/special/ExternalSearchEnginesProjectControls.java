/*
 * Supplies the project-level variant of the per-engine control builder. The inherited modifyScope
 * builds one control per search engine through createControl, and each control built here adds a
 * check that hides it unless the current setting container has a project that the user
 * administers. That check runs in modifyScopeCustom, after the superclass has accepted and the
 * current engine has been set in the scope.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.SettingContainer;

/**
 * Adds one control for each search engine at the project level.
 */
public final class ExternalSearchEnginesProjectControls
  extends ForEachExternalSearchEngineControl
{
  // -------------------------------------------------------------------------
  // STATIC
  // -------------------------------------------------------------------------
  private static final class SearchEngineProjectControl
    extends GenericSearchEngineAdminControl
  {
    // -----------------------------------------------------------------------
    // CONSTRUCTION
    // -----------------------------------------------------------------------
    private SearchEngineProjectControl(Configuration config, SearchEngine engine) {
      // The engine is kept in the inherited field and set as the current search engine each time
      // the scope is modified.
      super(config, engine);
    }

    // -----------------------------------------------------------------------
    // IMPLEMENT: GenericSearchEngineAdminControl
    // -----------------------------------------------------------------------
    @Override
    protected final boolean modifyScopeCustom(Scope scope) {
      // The control is shown only when the current container has a project and the user
      // administers that project.
      Project project = getAllowedProject(scope);
      if (project == null)
        return false;
      
      return true;
    }

    /**
     * Returns null when there is no current container processor (for example at server level),
     * when the container has no project, or when the user fails the admin check for that project.
     */
    private final Project getAllowedProject(Scope scope) {
      SettingContainer container = getSettingContainer(scope);
      if (container == null)
        return null;
      
      Project project = container.getProject();
      if (project == null)
        return null;
      
      if (scope.getContext().getSecurityManager().checkAdminQ(project))
        return project;

      return null;
    }
  }
  
  // -------------------------------------------------------------------------
  // CONSTRUCTION
  // -------------------------------------------------------------------------
  public ExternalSearchEnginesProjectControls(Configuration config) {
    // The superclass constructor reads the engine configuration namespace, the default sdleditor
    // and the admin control namespace from config.
    super(config);
  }
  
  // -------------------------------------------------------------------------
  // IMPLEMENT: ForEachExternalSearchEngineControl
  // -------------------------------------------------------------------------
  @Override
  protected final AdminControl createControl(Scope scope, SearchEngine engine, Configuration config) {
    // createControl builds a SearchEngineProjectControl, so the project check in
    // SearchEngineProjectControl applies to these controls.
    return new SearchEngineProjectControl(config, engine);
  }
}
