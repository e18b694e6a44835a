/*
 * An abstract admin control that, when its scope is set up, builds one AdminControl for each
 * server search engine and publishes the allowed ones as a list under "extsearch.admin.controls".
 * Each engine's configuration comes from the engine's own settings in a configured namespace, with
 * a "licensed" or "unlicensed" sub-namespace laid over them. That configuration is renamed to the
 * admin-control namespace plus the engine name, and is given a default sdleditor when it has none.
 * Subclasses choose the control type in createControl. An engine is left out if it fails the
 * "requires_configured" check, if building its control throws ConfigurationException, or if the
 * control is not allowed for the current container or context. The two nested controls put their
 * engine into the scope before running their own hook.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.admin.tag.SettingContainerTag;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.shared.tag.SearchEngineTag;
import com.bralatix.settings.Button;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.config.VirtualConfiguration;

public abstract class ForEachExternalSearchEngineControl
  extends AdminControl
{
  // -------------------------------------------------------------------------
  // STATIC
  // -------------------------------------------------------------------------
  protected static class GenericSearchEngineAdminControl
    extends AdminControl
  {
    // -----------------------------------------------------------------------
    // MEMBERS
    // -----------------------------------------------------------------------
    protected final SearchEngine engine;
    
    // -----------------------------------------------------------------------
    // CONSTRUCTION
    // -----------------------------------------------------------------------
    protected GenericSearchEngineAdminControl(Configuration config, SearchEngine engine) {
      super(config);
      // The engine this control is bound to. modifyScope sets it as the current search engine in
      // the scope.
      this.engine = engine;
    }
    
    // -----------------------------------------------------------------------
    // BEHAVIOUR
    // -----------------------------------------------------------------------
    @Override
    public final boolean modifyScope(Scope scope) {
      // If the base control declines, the engine is not put into the scope and the hook is not
      // called.
      if (!super.modifyScope(scope))
        return false;

      // The engine is set before the hook runs, so modifyScopeCustom can read it from the scope.
      // The hook's answer becomes the result of modifyScope.
      SearchEngineTag.setCurrentSearchEngine(scope, engine);

      if (modifyScopeCustom(scope))
        return true;
      
      return false;
    }
    
    // -----------------------------------------------------------------------
    // ELLIPSIS
    // -----------------------------------------------------------------------
    protected boolean modifyScopeCustom(Scope scope) {
      // The default hook accepts. A subclass can override it to add more to the scope or to return
      // false and decline.
      return true;
    }
  }

  protected static class SearchEngineControlButton
    extends Button
  {
    // -----------------------------------------------------------------------
    // MEMBERS
    // -----------------------------------------------------------------------
    protected final SearchEngine engine;
    
    // -----------------------------------------------------------------------
    // CONSTRUCTION
    // -----------------------------------------------------------------------
    protected SearchEngineControlButton(Configuration config, SearchEngine engine) {
      super(config);
      this.engine = engine;
    }
    
    // -----------------------------------------------------------------------
    // BEHAVIOUR
    // -----------------------------------------------------------------------
    @Override
    public final boolean modifyScope(Scope scope) {
      // Works the same way as GenericSearchEngineAdminControl.modifyScope, but on a Button base.
      if (!super.modifyScope(scope))
        return false;

      SearchEngineTag.setCurrentSearchEngine(scope, engine);

      if (modifyScopeCustom(scope))
        return true;
      
      return false;
    }
    
    // -----------------------------------------------------------------------
    // ELLIPSIS
    // -----------------------------------------------------------------------
    protected boolean modifyScopeCustom(Scope scope) {
      return true;
    }
  }
  
  // -------------------------------------------------------------------------
  // STATIC
  // -------------------------------------------------------------------------
  protected static final SettingContainer getSettingContainer(Scope scope) {
    // Returns null when no container processor is current in the scope. Callers then check
    // permission against the context and use the journal setting type instead.
    ContainerProcessor proc = SettingContainerTag.getCurrentContainerProcessor(scope);
    if (proc == null)
      return null;

    return proc.getContainer();
  }
  
  /**
   * These configuration keys give the engine-config namespace, the default sdleditor, the
   * per-engine control namespace and the flag that requires engines to be configured.
   */
  protected static final String PROP_NAME_SEARCH_ENGINE_CONFIGURATION_NAMESPACE = "searchengine_configuration_namespace";
  protected static final String PROP_NAME_DEFAULT_SDL_EDITOR = "admin_control_default_sdleditor";
  protected static final String PROP_NAME_ADMIN_CONTROL_NAMESPACE = "admin_control_namespace";
  protected static final String PROP_NAME_REQUIRES_CONFIGURED = "requires_configured";
  
  protected static final String VAR_EXTSEARCH_ADMIN_CONTROLS = "extsearch.admin.controls";
  
  // -------------------------------------------------------------------------
  // MEMBERS
  // -------------------------------------------------------------------------
  protected final String engineConfigNs;
  /**
   * The sdleditor value used only when an engine's configuration does not set one.
   */
  protected final String defaultSdlEditor;
  protected final String adminControlNs;
  
  // -------------------------------------------------------------------------
  // CONSTRUCTION
  // -------------------------------------------------------------------------
  public ForEachExternalSearchEngineControl(Configuration config) {
    super(config);

    // The namespace read from each engine's own configuration to find its admin-control settings.
    engineConfigNs = SimpleProperties.loadString(config, PROP_NAME_SEARCH_ENGINE_CONFIGURATION_NAMESPACE);
    
    defaultSdlEditor = SimpleProperties.loadString(config, PROP_NAME_DEFAULT_SDL_EDITOR);
    
    // The namespace prefix for the per-engine admin controls.
    // NB this is also the basis for the name of the Configuration
    // that will be offered up by getSearchEngineAdminControlConfiguration(...)
    adminControlNs = SimpleProperties.loadString(config, PROP_NAME_ADMIN_CONTROL_NAMESPACE);
  }
  
  private final boolean requiresConfigured() {
    // The flag is read from the configuration on each call. It defaults to false, so engines that
    // are not configured are included unless the flag is set.
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_REQUIRES_CONFIGURED, false);
  }
  
  // -------------------------------------------------------------------------
  // IMPLEMENT: AdminControl
  // -------------------------------------------------------------------------
  /**
   * Sets the List of allowed AdminControls, one per search engine, as a
   * scope variable.
   */
  @Override
  public final boolean modifyScope(Scope scope) {
    if (!super.modifyScope(scope))
      return false;
    
    // The controls keep the order of getAllSearchEngines, and engines that are turned down give
    // null, which addIfNotNull skips. The method returns true once super succeeds, even if the
    // list is empty.
    List<AdminControl> controls = new ArrayList<AdminControl>();
    for (SearchEngine engine : ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines())
      CollectionsUtil.addIfNotNull(getAdminControl(scope, engine), controls);
    
    scope.setVariable(VAR_EXTSEARCH_ADMIN_CONTROLS, controls);
    
    return true;
  }

  private final AdminControl getAdminControl(Scope scope, SearchEngine engine) {
    // A null here means the engine had to be configured and is not.
    Configuration useConfig = getSearchEngineAdminControlConfiguration(scope, engine);
    if (useConfig == null)
      return null;

    AdminControl control;
    try {
      // Only ConfigurationException is caught. It is logged and this engine is skipped, so the
      // other engines still get their controls.
      control = createControl(scope, engine, useConfig);
    } catch (ConfigurationException e) {
      Debug.logError(e, "Failed to create a SearchEngineAdminControl for the engine " + engine.getName());
      return null;
    }

    // In a few cases we need to make our decisions in the context of a (non-server-
    // level) SettingContainer
    SettingContainer container = getSettingContainer(scope);
    // Without a setting container, permission is checked against the scope's context; with one, it
    // is checked against that container.
    if (container == null) {
      if (control.isAllowed(scope.getContext()))
        return control;
      return null;
    }

    if (control.isAllowed(container))
      return control;

    return null;
  }
  
  // -------------------------------------------------------------------------
  // ELLIPSIS
  // -------------------------------------------------------------------------
  /**
   * Create an AdminControl of the type used by this instance.
   * 
   * NB only called if the engine SHOULD be rendered.
   */
  protected abstract AdminControl createControl(Scope scope, SearchEngine engine, Configuration useConfig);

  /**
   * Ingredients: ${namespace}.${engine.name}.* named Configurations
   * (taken care of by {@link #getBaseSearchAdminControlConfiguration})
   * and the SdlEditor (or lack thereof).
   * 
   * @return null if a configured engine is required and the engine isn't configured
   */
  private final Configuration getSearchEngineAdminControlConfiguration(Scope scope, SearchEngine engine) {
    if (requiresConfigured()) {
      if (!engine.checkConfiguredQ()) return null;
    }
    
    // The per-engine configuration name joins adminControlNs and the engine name. It names both
    // the renamed configuration and the default sdleditor file.
    String useName = SimplePropertyNameMapper.ns(adminControlNs, engine.getName());
    Configuration baseConfig = getBaseSearchAdminControlConfiguration(engine).withNewName(useName);
    
    // Only a blank or missing sdleditor takes the default; an sdleditor the engine sets explicitly
    // is always kept.
    if (StringUtils.isBlank(baseConfig.getProperty("sdleditor")))
      return baseConfig.withDefaults(getDefaultSdlEditorConfiguration(scope, useName));
    return baseConfig;
  }

  /**
   * Get the configuration defined in the engine-specific configuration.
   * 
   * @param engine The search engine from which to extract the configuration.
   * @return The engine's configuration in the {@link #engineConfigNs} namespace,
   *         overlaid by its "licensed" or "unlicensed" sub-namespace.
   */
  private final Configuration getBaseSearchAdminControlConfiguration(SearchEngine engine) {
    Configuration fromEngine = engine.getConfiguration().getNamespace(engineConfigNs);
    
    // For a licensed engine, values in the "licensed" sub-namespace override the same keys in the
    // engine's base namespace, and the remaining keys come from the base.
    String licensedOrUnlicensedName = engine.isLicensed() ? "licensed" : "unlicensed";
    Configuration licensedOrUnlicensed = fromEngine.getNamespace(licensedOrUnlicensedName);
    
    return licensedOrUnlicensed.withDefaults(fromEngine);
  }

  /**
   * Construct a Configuration for use when there is no existing sdleditor.
   */
  private final Configuration getDefaultSdlEditorConfiguration(Scope scope, String useName) {
    // The virtual configuration holds only "sdleditor" set to defaultSdlEditor. Its path is built
    // from the setting type name and useName.
    return new VirtualConfiguration(
                                    useName,
                                    "config/settings/controls/"+getSettingType(scope).getName()+"/"+useName+".properties",
                                    Collections.singletonMap("sdleditor", defaultSdlEditor),
                                    Collections.<String, String>emptyMap());
  }

  private final SettingType getSettingType(Scope scope) {
    SettingContainer container = getSettingContainer(scope);
    if (container == null) {
      // Outside a setting container, the journal setting type names the path.
      return ServerConfiguration.getInstance().getSettingFactory().getJournalSettingType();
    }
    return container.getSettingType();
  }
}
