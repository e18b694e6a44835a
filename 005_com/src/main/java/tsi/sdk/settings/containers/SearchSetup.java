package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchConfig;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingProvider;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.shared.tag.SearchEngineTag;
import com.bralatix.settings.special.SearchSetupCollectionAction;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.sdk.search.SearchEngine_;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigFile;
import tsi.config.ConfigurationManager;
import tsi.config.ConfigurationUtils;
import tsi.config.Configuration_;
import tsi.config.FileTemplate_;
import tsi.config.SearchFactory_;
import tsi.sdk.Context_;
import tsi.sdk.admin.AdminRecord_;

/**
 * A settings container that edits and saves the connector configuration file of a search engine.
 */
public final class SearchSetup extends SettingContainer
{
    //
    // Statics -----------------------------------------------------------------------------------
    //

    public static final Set<CacheType> CACHES_TO_CLEAR() {
        // Returns a new set on each call. These are the caches cleared after a saved connector
        // configuration, so the search engine, daemons and notifiers pick up the new settings.
        return ImmutableSet.of(CacheType.SEARCH, CacheType.DAEMONS, CacheType.NOTIFIERS);
    }

    /**
     * The search engine configuration property naming the directory that holds the connector
     * configuration template.
     */
    public static final String PROP_NAME_CONNECTOR_TEMPLATE_FILE_DIRECTORY = "connector_template_directory";
    /**
     * The search engine configuration property naming the connector configuration template file.
     */
    public static final String PROP_NAME_CONNECTOR_TEMPLATE_NAME  = "connector_template_name";
    /**
     * The search engine configuration property naming the connector configuration .properties
     * file produced (suffixed with '.properties').
     */
    public static final String PROP_NAME_CONNECTOR_CONFIG_NAME    = "connector_config_name";
    /**
     * The property name that is used to allow search engine defaults to override the default search
     * engine name used when generating a name for the database property that indicates whether the
     * search engine is enabled.
     */
    public static final String PROP_NAME_JOURNAL_PROP_NAME_ENGINE_ENABLED = "enabled_db_prop_name";
    /**
     * The property name that is used to allow search engine defaults to override the default search
     * engine name used when generating a name for the setting that indicates whether the search
     * engine is enabled.
     */
    public static final String PROP_NAME_SETTING_NAME_ENGINE_ENABLED      = "enabled_setting_name";

    /**
     * The name used to refer to this type of container.
     */
    public static final String CONTAINER_NAME = "searchsetup";
    /**
     * The name of the URL parameter that represents the user action doing the load.
     */
    public static final String FM_ACTION = "searchsetup_action";
    /**
     * The initialize action used when the container is first loaded.
     */
    public static final String ACTION_INIT = "init";
    /**
     * The save action used when the user indicates settings should be applied.
     */
    public static final String ACTION_SAVE = "save";

    /**
     * Gets the platform independent path to the configuration template file for the specified
     * search engine.
     * <p>
     * The configuration template file's file name is specified using property,
     * {@value #PROP_NAME_CONNECTOR_TEMPLATE_NAME}, relative to a directory specified using property,
     * {@value #PROP_NAME_CONNECTOR_TEMPLATE_FILE_DIRECTORY}. When no directory is specified, the
     * search engines configuration directory is used.
     * </p>
     *
     * @param searchEngine
     *            the search engine whose configuration is of interest
     * @return the platform independent path to the configuration template file for the specified
     *         search engine
     */
    public static final String getTemplateFilePath( SearchEngine<? extends SearchConnector, ? extends SearchConfig> searchEngine )
    {
        String templateDirectoryPath =
                SimpleProperties.loadString( searchEngine.getConfiguration(),
                                             PROP_NAME_CONNECTOR_TEMPLATE_FILE_DIRECTORY );
        // A blank or missing directory property falls back to the engines configuration directory.
        // The template name is then appended to whichever directory is chosen.
        if( StringUtils.isBlank( templateDirectoryPath ) )
        {
            templateDirectoryPath = SearchFactory_.getEnginesConfigDirectoryPath();
        }

        // The name is loaded without a default, so a missing template name property leaves the
        // path ending in the directory separator.
        return JavaFileUtil.platformIndependentPath(
                templateDirectoryPath + File.separator
                        + SimpleProperties.loadString( searchEngine.getConfiguration(),
                                                       PROP_NAME_CONNECTOR_TEMPLATE_NAME ) );
    }

    /**
     * Loads the configuration file template for the specified search engine, or returns
     * {@code null} if no template can be found.
     * <p>
     * The template is assumed to be of type {@link FileTemplate_} using
     * {@link Configuration_}
     * </p>
     * <p>
     * The template file's path is computed by {@link #getTemplateFilePath(SearchEngine)}.
     * </p>
     *
     * @param searchEngine
     *            the search engine whose configuration is of interest
     * @param configurationName
     *            the name to assign the connector configuration
     * @return the configuration template for the named search engine, or {@code null} if no
     *         configuration can be found
     */
    public static final FileTemplate_ getSearchEngineTemplateFile(
                                                                   SearchEngine<? extends SearchConnector, ? extends SearchConfig> searchEngine,
                                                                   String configurationName )
    {
        String templateFilePath = getTemplateFilePath( searchEngine );
        File templateFile = Engine.config.findFile(  templateFilePath );
        // A missing template is reported as null rather than an error. Callers such as modifyScope
        // and createSettingProvider check for that null.
        if( templateFile == null || !templateFile.exists() )
        {
            return null;
        }

        FileTemplate_ connectorConfigTemplate = new FileTemplate_();
        Properties templateProps = Engine.config.loadSpecificProperties(  templateFile );
        // The template properties are tested against the template before it is configured, and
        // problems are reported through the config debug channel.
        ConfigurationUtils.testConfiguration( connectorConfigTemplate, templateProps, templateFilePath, Debug.config );
        connectorConfigTemplate.setTemplateDirectory( JavaFileUtil.stripFile( templateFilePath ) );
        // Generated files go under "settings", matching the directory that getConnectorConfigFile
        // maps.
        connectorConfigTemplate.setGeneratedFileDirectoryPath( "settings" );
        connectorConfigTemplate.setConfiguration( new Configuration_( configurationName,
                                                                      templateProps,
                                                                      templateFilePath ) );
        return connectorConfigTemplate;
    }

    //
    // Members -----------------------------------------------------------------------------------
    //

    /**
     * The property store used to hold changes made to the connector configuration.
     */
    private PropStore store = null;
    /**
     * The action the user requested when the page loaded, usually used to indicate when settings
     * should actually be saved.
     */
    private String action = null;

    /**
     * The ConfigFile for the search engine specific configuration
     */
    private ConfigFile connectorConfig = null;
    /**
     * The connector configuration file template.
     */
    private FileTemplate_ connectorConfigTemplate = null;
    private String searchEngineName;
    private SearchEngine_<?,?> searchEngine;

    //
    // Public Methods ----------------------------------------------------------------------------
    //

    /**
     * {@inheritDoc}
     */
    @Override
    public final void init( Context context,
                            GetProperty config,
                            String name )
    {
        super.init( context, config, name );
        CTractionUrl formdata = context.getUrl();
        // With no action parameter the container acts as if it were first loaded ("init").
        this.action = SimpleProperties.loadString( formdata, FM_ACTION, ACTION_INIT );

        this.searchEngineName = SimpleProperties.loadString( formdata, "searchengine" );
        if( StringUtils.isBlank( this.searchEngineName ) )
        {
            throw new MessageException( "The 'searchengine' URL parameter must be specified to indicate which search engine is being configured." );
        }
        // An unknown name yields null from the factory and is turned into a user-facing error just
        // below.
        this.searchEngine = (SearchEngine_) ConfigurationManager.getSearchFactory().getSearchEngine( this.searchEngineName );
        if( this.searchEngine == null )
        {
            throw new MessageException( "Unknown search engine type '" + this.searchEngineName + "'." );
        }

        // The template must load before the connector configuration, because the defaults and
        // setting provider are read from the template.
        initSearchEngineTemplate();
        initConnectorConfiguration();
    }

    /**
     * {@inheritDoc}
     * <p>
     * We make sure the view knows about the variables normally used by FileTemplate based
     * editors...but only if they're available.
     * </p>
     */
    @Override
    public final void modifyScope( Scope scope )
    {
        super.modifyScope( scope );
        scope.setVariable( "searchEngineName", this.searchEngineName );
        scope.setVariable( "action", this.action );
        // "template" is only set when a template file was found, so the view must cope with its
        // absence.
        if( this.connectorConfigTemplate != null )
        {
            scope.setVariable( "template", this.connectorConfigTemplate );
        }
        String title = SimpleProperties.loadString( this.searchEngine.getConfiguration(), "setup_title" );
        scope.setVariable( "htmltitle", title );
        scope.setVariable( "pagetitle", title );
        SearchEngineTag.setCurrentSearchEngine( scope, this.searchEngine );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final PropStore getPropertyStore() throws AuthenticationException
    {
        return this.store;
    }

    /**
     * {@inheritDoc}
     * <p>
     * We save whether the user checked the "enabled" value to the journal properties, save the
     * connector configuration, and then apply any requested collection action.
     * </p>
     */
    @Override
    public final void notifyApplyChanges( GetProperty values )
    {
        // This returns when the action is not save or when there is no template, so nothing is
        // written unless a save was requested and a template is available.
        if( !ACTION_SAVE.equals( this.action ) || this.connectorConfigTemplate == null )
        {
            return;
        }

        try
        {
            saveJournalProps( values );

            // The edited store is layered over the setting type defaults, so values never edited
            // still reach the saved file.
            PropStore rawValues = this.store.withDefaults( getSettingType().getDefaultValues() );
            this.connectorConfigTemplate.save( this.context, getConnectorConfigFile(), rawValues );
            // The caches are cleared before the engine is looked up again, so the confirmation
            // message below uses the reloaded engine.
            ServerAdmin.clearCaches( CACHES_TO_CLEAR() );
            this.searchEngine =
                    (SearchEngine_) ConfigurationManager.getSearchFactory().getSearchEngine( this.searchEngineName );

            addConfirmationMessage( i18n.core( "extsearch_setup_confirmation_message",
                                                          new String[]{ this.searchEngine.getDisplayName() } ) );
        }
        catch( Exception e )
        {
            addErrorMessage( i18n.core( "extsearch_setup_error_message",
                                                    new String[]{ this.searchEngine.getDisplayName() } ) +
                    " " + e.getMessage() );
            Debug.logError( e, "There was an unexpected problem configuring the "
                                       + this.searchEngine.getName() + " search engine" );
        }

        // The collection action runs even when saving failed above. An unrecognised value maps to
        // NONE, which only checks the collection.
        if( values.hasProperty( "setup_collection_action" ))
        {
            applyCollectionAction( ObjectsUtil.enumFromString(
                    SearchSetupCollectionAction.ActionType.class,
                    values.getProperty( "setup_collection_action" ),
                    SearchSetupCollectionAction.ActionType.NONE ),
                    values );
        }
    }

    //
    // Protected Framework Methods ---------------------------------------------------------------
    //

    /**
     * {@inheritDoc}
     * <p>
     * Uses the configured SettingProvider, falling back to the one named by the connector
     * configuration template, and then to a template based provider.
     * </p>
     */
    @Override
    protected final SettingProvider createSettingProvider()
    {
        SettingProvider candidate =
                SimpleProperties.loadInstance( this.config, "settingprovider",
                                               SettingProvider.class, null );
        // The container's own configuration takes priority over the template's "settingprovider"
        // entry.
        if( ( candidate == null ) && ( this.connectorConfigTemplate != null ) )
        {
            candidate =
                    SimpleProperties.loadInstance( this.connectorConfigTemplate.getConfiguration(),
                                                   "settingprovider",
                                                   SettingProvider.class, null );
        }
        if( candidate == null )
        {
            // Reached when neither source names a provider. The template may still be null here.
            return AbstractFileTemplateEdit.createTemplateSettingProvider( this.connectorConfigTemplate );
        }
        return candidate;
    }

    //
    // Private Methods ---------------------------------------------------------------------------
    //

    private final void applyCollectionAction(SearchSetupCollectionAction.ActionType type, GetProperty values) {
        switch (type) {
            case CREATE_NEW:
                createCollectionIfNecessary();
                break;
            case USE_EXISTING:
                useExisting(values.getProperty("setup_collection_action_id"));
                break;
            case NONE:
                checkCollection();
                break;
            default:
                break;
        }
    }

    /**
     * Attempt to ensure that the target collection exists.
     */
    private final void createCollectionIfNecessary()
    {
        try
        {
            SearchConnector.OperationResult<Boolean> result = this.searchEngine.getSearchConnector()
                                                                               .ensureCollectionExists( this.context );
            result.throwException();
            if( result.result() )
            {
              addConfirmationMessage( i18n.core( "extsearch_collection_create_confirmation_message",
                                                            new String[]{ result.collectionName() } ) );
            }
            else
            {
              addConfirmationMessage( i18n.core( "extsearch_collection_exists_check_yes_confirmation_message",
                                                            new String[]{ result.collectionName() } ) );
            }
        }
        catch( Exception e )
        {
            addErrorMessage( i18n.core( "extsearch_create_collection_error_message",
                                                    new String[]{ this.searchEngine.getDisplayName(),
                                                    e.getMessage() } ) );
            Debug.logError( e,     "Failed to create the collection for the "
                                       + this.searchEngine.getName()
                                                 + " search engine" );
        }
    }

    private final void useExisting(String newName)
    {
        SearchConnector connector = this.searchEngine.getSearchConnector();

        String existingName = this.searchEngine.getSearchConfig().getCollectionName();
        // Choosing the collection that is already configured is a no-op and adds no message.
        if( existingName != null && existingName.equals( newName ) )
        {
            return;
        }

        try
        {
            SearchConnector.OperationResult<SearchConfig.CollectionChangeResult> result =
                    connector.setCollection( this.context, newName );
            result.throwException();
            // A message is only added when the connector reports an actual change. After that, the
            // existence check decides which wording is used.
            if( result.result().changed() )
            {
                if( connector.collectionExists( this.context ).exists() )
                {
                    addConfirmationMessage( i18n.core( "extsearch_collection_use_existing_confirmation_message_exists_check_yes",
                                                                  new String[]{ newName } ) );
                }
                else
                {
                    addConfirmationMessage( i18n.core( "extsearch_collection_use_existing_confirmation_message_exists_check_no",
                                                                  new String[]{ newName } ) );
                }
            }
        }
        catch( Exception e )
        {
            addErrorMessage( i18n.core( "extsearch_collection_use_existing_error_message",
                                                    new String[]{ this.searchEngine.getDisplayName(), newName } ) + " " + e.getMessage() );
            Debug.logError( e, "Failed to set the collection for the "
                                       + this.searchEngine.getName()
                                                 + " search engine" );
        }
    }

    /**
     * Check to see if the current collection exists.
     */
    private final void checkCollection()
    {
        try
        {
            SearchConnector.CollectionExistenceStatusCheckResult result =
                    this.searchEngine.getSearchConnector().checkCollectionExists( this.context );
            result.throwException();
            if( result.exists() )
            {
              addConfirmationMessage( i18n.core( "extsearch_collection_exists_check_yes_confirmation_message",
                                                            new String[]{ result.collectionName() } ) );
            }
            else
            {
              addConfirmationMessage( i18n.core( "extsearch_collection_exists_check_no_confirmation_message",
                                                            new String[]{ result.collectionName() } ) );
            }
        }
        catch( Exception e )
        {
            addErrorMessage( i18n.core( "extsearch_check_collection_error_message",
                                          new String[]{ this.searchEngine.getDisplayName() } ) + " " +
                             e.getMessage() );
        }
    }

    /**
     * Gets the name of the journal property to set when the user indicates whether or not the
     * specified search engine should be enabled.
     *
     * @return the name of the journal property to set when the user indicates whether
     *         searching should be enabled or not.
     */
    private final String getSearchEngineEnabledJournalPropName()
    {
        return SimpleProperties.loadString( this.searchEngine.getConfiguration(),
                                            PROP_NAME_JOURNAL_PROP_NAME_ENGINE_ENABLED, this.searchEngineName + "search" );
    }

    /**
     * Gets the name of the setting that indicates whether the current search engine is enabled,
     * by default namespaced with the search engine name.
     *
     * @return the name of the "enabled" setting for the current search engine
     */
    private final String getSearchEngineEnabledSettingName()
    {
        return SimpleProperties.loadString( this.searchEngine.getConfiguration(),
                                            PROP_NAME_SETTING_NAME_ENGINE_ENABLED, SimplePropertyNameMapper.ns(this.searchEngineName, "enabled" ) );
    }

    /**
     * Gets the name of the connector configuration, used to name its .properties file.
     *
     * @return the name to assign to the connector configuration
     */
    private final String getConnectorName()
    {
        return SimpleProperties.loadString( this.searchEngine.getConfiguration(),
                                            PROP_NAME_CONNECTOR_CONFIG_NAME);
    }

    /**
     * Gets the connector configuration .properties file in the mapped settings directory.
     */
    private final File getConnectorConfigFile()
    {
        // The file name comes from connector_config_name plus ".properties". If that property is
        // missing, the name is built from whatever loadString returns for it.
        return Engine.config.getMappedSystemFile( "settings/" +
                getConnectorName() + ".properties" );
    }

    private final void initSearchEngineTemplate()
    {
        // The container name doubles as the configuration name given to the template.
        this.connectorConfigTemplate = getSearchEngineTemplateFile( this.searchEngine, this.name );
    }

    /**
     * Loads connector configuration properties, as well as the property indicating whether the
     * connector is enabled or not, and then creates the store used to hold the property.
     */
    private final void initConnectorConfiguration()
    {
        File connectorConfigFile = getConnectorConfigFile();
        // Only an existing file seeds the store and the "enabled" setting. Otherwise the store
        // starts empty and relies entirely on the template defaults.
        if( connectorConfigFile.exists() )
        {
            this.connectorConfig = new ConfigFile(  );
            Properties p = Engine.config.loadSpecificProperties(  connectorConfigFile );
            this.connectorConfig.setConfiguration(
                    new Configuration_(this.searchEngineName, p, JavaFileUtil.platformIndependentPath(connectorConfigFile.getPath() )) );

            this.store = new MapPropertyStore( this.searchEngine.getDisplayName() + " configuration",
                                               new HashMap( this.connectorConfig.getSettingValues() ) );
            boolean enabled = this.searchEngine.hasBeenMarkedEnabled();
            // The "enabled" value comes from the engine's journal-backed state, not from the
            // connector file, so it shows the current journal setting.
            SimpleProperties.saveBoolean( this.store, getSearchEngineEnabledSettingName(), enabled );
        }
        else
        {
            this.store = new MapPropertyStore( this.searchEngine.getDisplayName() + " configuration",
                                               new HashMap<String,Object>() );
        }
        // The defaults come from the template's "default" namespace. They are null when there is
        // no template.
        this.store = this.store.withDefaults( getDefaultPropertyStore() );
    }

    private GetProperty getDefaultPropertyStore()
    {
        if( this.connectorConfigTemplate == null )
        {
            return null;
        }
        return this.connectorConfigTemplate.getConfiguration().getNamespace( "default" );
    }

    private final void saveJournalProps( GetProperty values )
    {
        JournalInfo<?> ji = ServerAdmin.getJournalInfo();
        PropStore rawJProps = ji.getJournalDataInterpreter().
                getPropStoreForReadWrite( ( (Context_) this.context ).getUserContext() );
        // The posted "enabled" setting is copied into the journal property under its journal name,
        // then committed with a new admin record.
        rawJProps.putProperty( getSearchEngineEnabledJournalPropName(),
                SimpleProperties.loadString( values, getSearchEngineEnabledSettingName() ) );
        rawJProps.commitChanges( AdminRecord_.createInstance() );
    }
}
