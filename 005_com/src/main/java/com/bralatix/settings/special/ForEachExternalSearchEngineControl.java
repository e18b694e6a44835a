/*
 * Builds, for every search engine the server knows, an admin control configured from that engine's
 * own settings, and publishes the list in the scope. setConfiguration must run before modifyScope,
 * because the namespace and editor fields it fills feed every lookup made for each engine. For
 * each engine, getAdminControl builds a configuration, optionally skipping unconfigured engines.
 * It then tests that configuration on a throwaway control from createControl, configures a second
 * control, and keeps it only if it is allowed for the current setting container. The nested
 * control and button types bind their engine into the scope before any subclass check runs.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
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

//CHECKSTYLE:JAVADOC:OFF
public abstract class ForEachExternalSearchEngineControl extends AdminControl //NOPMD
{
    /**
     * Names the namespace inside each engine's configuration that holds control settings; its
     * licensed or unlicensed sub-namespace is layered over it, with the namespace itself as
     * defaults.
     */
    protected static final String PROP_NAME_SEARCH_ENGINE_CONFIGURATION_NAMESPACE
                               = "searchengine_configuration_namespace";

    protected static final String PROP_NAME_DEFAULT_SDL_EDITOR = "admin_control_default_sdleditor";

    protected static final String PROP_NAME_ADMIN_CONTROL_NAMESPACE = "admin_control_namespace";

    /**
     * When true, engines whose checkConfiguredQ is false get no control; when the property is
     * absent it reads as false.
     */
    protected static final String PROP_NAME_REQUIRES_CONFIGURED = "requires_configured";

    /**
     * Scope variable that receives the list of controls built by modifyScope, which may be empty.
     */
    protected static final String VAR_EXTSEARCH_ADMIN_CONTROLS = "extsearch.admin.controls";

    /**
     * Sets its engine as the current search engine once the superclass check passes, then lets
     * subclasses veto through modifyScopeCustom, which accepts by default.
     */
    protected static class GenericSearchEngineAdminControl extends AdminControl
    {
        protected final SearchEngine<?, ?> engine;
        protected GenericSearchEngineAdminControl(SearchEngine<?, ?> engine)
        {
            this.engine = engine;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public final boolean modifyScope(Scope scope)
        {
            if (!super.modifyScope(scope))
            {
                return false;
            }
            // The engine is set before modifyScopeCustom so subclass checks can see it, and it
            // stays set even when the custom check fails.
            SearchEngineTag.setCurrentSearchEngine(scope, this.engine);
            if (this.modifyScopeCustom(scope))
            {
                return true;
            }
            return false;
        }

        protected boolean modifyScopeCustom(Scope scope)
        {
            return true;
        }
    }

    /**
     * Follows the same pattern as the admin control above, but for a button.
     */
    protected static class SearchEngineControlButton extends Button
    {
        protected final SearchEngine<?, ?> engine;
        protected SearchEngineControlButton(SearchEngine<?, ?> engine)
        {
            this.engine = engine;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public final boolean modifyScope(Scope scope)
        {
            if (!super.modifyScope(scope))
            {
                return false;
            }
            SearchEngineTag.setCurrentSearchEngine(scope, this.engine);
            if (this.modifyScopeCustom(scope))
            {
                return true;
            }
            return false;
        }

        protected boolean modifyScopeCustom(Scope scope)
        {
            return true;
        }
    }

    protected static final SettingContainer getSettingContainer(Scope scope)
    {
        ContainerProcessor proc = SettingContainerTag.getCurrentContainerProcessor(scope);
        if (proc == null)
        {
            return null;
        }
        return proc.getContainer();
    }

    /*
     * The namespace of a search engine's configuration that configures the admin control created for it.
     */
    protected volatile String engineConfigNs;
    /*
     * The SDL editor used when the admin control configuration of a search engine does not provide one.
     */
    protected volatile String defaultSdlEditor;
    /*
     * The namespace that is joined with the search engine name to name its admin control.
     */
    protected volatile String adminControlNs;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setConfiguration(Configuration config)
    {
        // The three fields are read again on every modifyScope, so reconfiguring changes all
        // controls built afterwards.
        super.setConfiguration(config);
        this.engineConfigNs = SimpleProperties.loadString(config, PROP_NAME_SEARCH_ENGINE_CONFIGURATION_NAMESPACE);
        this.defaultSdlEditor = SimpleProperties.loadString(config, PROP_NAME_DEFAULT_SDL_EDITOR);
        this.adminControlNs = SimpleProperties.loadString(config, PROP_NAME_ADMIN_CONTROL_NAMESPACE);
    }

    private final boolean requiresConfigured()
    {
        // Read from the current configuration on each call rather than cached in a field.
        return SimpleProperties.loadBoolean(this.getConfiguration(), PROP_NAME_REQUIRES_CONFIGURED, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean modifyScope(Scope scope)
    {
        if (!super.modifyScope(scope))
        {
            return false;
        }
        // Built fresh on each call; engines whose control comes back null are left out.
        List<AdminControl> controls = new ArrayList<AdminControl>();
        for (SearchEngine<?, ?> engine
             : ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines())
        {
            AdminControl control = this.getAdminControl(scope, engine);
            CollectionsUtil.addIfNotNull(control, controls);
        }
        // Always set, even when the list is empty, and the method returns true whenever the
        // superclass accepted.
        scope.setVariable(ForEachExternalSearchEngineControl.VAR_EXTSEARCH_ADMIN_CONTROLS, controls);
        return true;
    }

    private final AdminControl getAdminControl(Scope scope, SearchEngine<?, ?> engine)
    {
        Configuration useConfig = this.getSearchEngineAdminControlConfiguration(scope, engine);
        if (null == useConfig)
        {
            return null;
        }
        AdminControl control = this.createControl(scope, engine);
        //Check that the configuration is valid before using it.
        try
        {
            // A ConfigurationException is logged with the engine name and drops only this engine,
            // so the other engines still get controls.
            ConfiguredElement.testConfiguration(control, useConfig);
        }
        catch (ConfigurationException e)
        {
            Debug.logError(e, "Failed to create a SearchEngineAdminControl for the engine " + engine.getName());
            return null;
        }
        // A fresh control is configured rather than reusing the one used for the test.
        control = this.createControl(scope, engine);
        // The control that is kept is a second instance, given the same configuration that passed
        // the test.
        control.setConfiguration(useConfig);
        // The container is null when the scope has no container processor.
        if (control.isAllowed(getSettingContainer(scope)))
        {
            return control;
        }
        return null;
    }

    protected abstract AdminControl createControl(Scope scope, SearchEngine<?, ?> engine);

    private final Configuration getSearchEngineAdminControlConfiguration(Scope scope, SearchEngine<?, ?> engine)
    {
        if (this.requiresConfigured() && !engine.checkConfiguredQ())
        {
            return null;
        }
        // Renames the configuration to the admin namespace joined with the engine name, so each
        // engine's control gets a distinct name within that namespace.
        String useName = SimplePropertyNameMapper.ns(this.adminControlNs, engine.getName());
        Configuration baseConfig = this.getBaseSearchAdminControlConfiguration(engine);
        baseConfig = baseConfig.withNewName(useName);
        // A blank or missing sdleditor falls back to defaultSdlEditor through a virtual
        // configuration that is used only as defaults.
        if (StringUtils.isBlank(baseConfig.getProperty("sdleditor")))
        {
            //Provide a default SDL editor if one was not provided.
            return baseConfig.withDefaults(this.getDefaultSdlEditorConfiguration(scope, useName));
        }
        return baseConfig;
    }

    private final Configuration getBaseSearchAdminControlConfiguration(SearchEngine<?, ?> engine)
    {
        Configuration fromEngine = engine.getConfiguration().getNamespace(this.engineConfigNs);
        // Licensing decides which sub-namespace overrides the shared engine namespace: a licensed
        // engine reads licensed, any other reads unlicensed.
        String licensedOrUnlicensedName = engine.isLicensed() ? "licensed" : "unlicensed";
        Configuration licensedOrUnlicensed = fromEngine.getNamespace(licensedOrUnlicensedName);
        return licensedOrUnlicensed.withDefaults(fromEngine);
    }
    private final Configuration getDefaultSdlEditorConfiguration(Scope scope, String useName)
    {
        // For a container of type T and a control named n, the path is
        // config/settings/controls/T's name/n.properties, and sdleditor is the only property it
        // holds.
        return new VirtualConfiguration(useName, "config/settings/controls/" + this.getSettingType(scope).getName()
                                        + "/" + useName + ".properties",
                                        Collections.singletonMap("sdleditor", this.defaultSdlEditor),
                                        Collections.<String, String>emptyMap());
    }

    private final SettingType getSettingType(Scope scope)
    {
        SettingContainer container = getSettingContainer(scope);
        // Without a container, the JOURNAL setting type is assumed for the default editor path.
        if (container == null)
        {
            return SettingType.JOURNAL;
        }
        return container.getSettingType();
    }
}
