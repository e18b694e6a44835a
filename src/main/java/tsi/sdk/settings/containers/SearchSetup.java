package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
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
import tsi.config.Configuration_;
import tsi.config.FileTemplate_;
import tsi.config.SearchFactory_;
import tsi.sdk.Context_;
import tsi.sdk.admin.AdminRecord_;

/**
 * Settings page for one search engine, chosen by the "searchengine" URL parameter. It edits the
 * engine's connector configuration through a file template and mirrors the enabled flag into the
 * journal's db properties.
 */
public final class SearchSetup extends SettingContainer {

  /*** Keys read from the search engine's configuration */

  /**
   * The directory that holds the connector configuration template. If this is omitted, the
   * engines config directory is used.
   */
  public final static String PROP_NAME_CONNECTOR_TEMPLATE_FILE_DIRECTORY = "connector_template_directory";

  /**
   * The file name of the connector configuration template, relative to the template directory.
   */
  public final static String PROP_NAME_CONNECTOR_TEMPLATE_NAME = "connector_template_name";

  /**
   * The name of the setting that indicates that the search connector is enabled.
   *
   */
  public final static String PROP_NAME_SETTING_NAME_ENGINE_ENABLED = "enabled_setting_name";

  /**
   * The name of the db attribute containing the flag that indicates that the search connector is enabled.
   */
  public final static String PROP_NAME_JOURNAL_PROP_NAME_ENGINE_ENABLED = "enabled_db_prop_name";

  /**
   * The name of the connector configuration file, which is stored as
   * "settings/[connector_config_name].properties".
   */
  public final static String PROP_NAME_CONNECTOR_CONFIG_NAME = "connector_config_name";

  public final static String CONTAINER_NAME = "searchsetup";
  
  /************************************************************************
   * URL/VIEW VARIABLES
   * 
   ************************************************************************/

  // the name of the form variable we look for on submit
  public final static String FM_ACTION = "searchsetup_action";

  // the initial action when show the form
  public final static String ACTION_INIT = "init";

  // the save action, when the form is submitted
  public final static String ACTION_SAVE = "save";

  /**
   * Returns a new set on each call. These caches are cleared after a save so that search, daemons
   * and notifiers pick up the rewritten connector config.
   */
  public final static Set<CacheType> CACHES_TO_CLEAR() {
    return ImmutableSet.of(CacheType.SEARCH, CacheType.DAEMONS, CacheType.NOTIFIERS);
  }

  /**
   * Builds the template path as directory + separator + template name. For example, directory
   * "conf/engines" and name "solr.properties" give "conf/engines/solr.properties". A blank
   * directory falls back to the engines config directory. The name is not checked, so a missing
   * name still yields a path.
   */
  public static final String getTemplateFilePath(SearchEngine se) {
    String template_directory = SimpleProperties.loadString(se.getConfiguration(), PROP_NAME_CONNECTOR_TEMPLATE_FILE_DIRECTORY);

    if (StringUtils.isBlank(template_directory)) {
      template_directory = SearchFactory_.getEnginesConfigDirectoryPath();
    }

    return JavaFileUtil.platformIndependentPath(template_directory + File.separator
        + SimpleProperties.loadString(se.getConfiguration(), PROP_NAME_CONNECTOR_TEMPLATE_NAME));
  }

  /**
   * Returns null when the template file can't be found or doesn't exist. Callers must handle a
   * null template. The configurationName argument is not used here.
   */
  public final static FileTemplate_ getSearchEngineTemplateFile(SearchEngine se, final String configurationName) {
    String path = getTemplateFilePath(se);

    final File templateFile = Engine.config.findFile(path);
    if (templateFile != null && templateFile.exists()) {
      Properties templateProps = Engine.config.loadSpecificProperties(templateFile);
      // The template's config name is the file name without its extension, for example
      // "solr.properties" becomes "solr".
      final String configName = JavaFileUtil.stripExtension(templateFile.getName());
      final FileTemplate_ connectorConfigTemplate =
          new FileTemplate_(new Configuration_(configName, templateProps,
              path));
      connectorConfigTemplate.setTemplateDirectory(JavaFileUtil.stripLastPathComponent(path));
      // Generated connector files are written under "settings", which matches where
      // getConnectorConfigFile looks for them.
      connectorConfigTemplate.setGeneratedFileDirectoryPath("settings");

      return connectorConfigTemplate;
    }

    return null;
  }

  // THINGS LOADED BASED ON URL PARAMETERS
  // the action we are taking
  private final String action;

  // name of the search engine we are configuring
  private final String searchEngineName;

  /**
   * Holds the connector values with the template's "default" namespace layered underneath. This is
   * the store handed to the settings framework.
   */
  private final PropStore store;

  // configuration template
  private final FileTemplate_ connectorConfigTemplate;

  // configuration loaded from the connector config file
  // stored in settings/[connectorName].properties
  private final ConfigFile connectorConfig;

  /**
   * Not final, because notifyApplyChanges swaps in a freshly loaded engine after saving.
   */
  private SearchEngine_<?, ?> searchEngine;

  public SearchSetup(Context context, Configuration config) {
    super(context, config);

    CTractionUrl formdata = context.getUrl();
    action = SimpleProperties.loadString(formdata, FM_ACTION, ACTION_INIT);
    searchEngineName = SimpleProperties.loadString(formdata, "searchengine");

    // check to see if we have it and it's valid
    if (StringUtils.isBlank(searchEngineName)) {
      // Both null and blank names are rejected before any lookup takes place.
      throw new MessageException("The 'searchengine' URL parameter must be specified to indicate which search engine is being configured.");
    }

    // Assumes the factory returns the concrete SearchEngine_ type. A different implementation
    // fails with a ClassCastException here.
    this.searchEngine = (SearchEngine_<?, ?>) ConfigurationManager.getSearchFactory()
        .getSearchEngine(searchEngineName);

    if (searchEngine == null) {
      throw new MessageException("Unknown search engine type '" + searchEngineName + "'.");
    }

    try {
      // Called while connectorConfig and store are still unset. The helpers used along this path
      // must not touch those fields.
      connectorConfigTemplate = getSearchEngineTemplateFile(searchEngine, getName());
    } catch (ConfigurationException e) {
      Debug.logError(e, "Failed to load template for search engine " + searchEngine);
      throw new MessageException(e.getMessage());
    }

    final PropStore baseStore;
    File connectorConfigFile = getConnectorConfigFile();
    // Without an existing connector file, the store starts empty and connectorConfig stays null.
    // Only the template defaults are then visible.
    if (connectorConfigFile.exists()) {
      Configuration_ engineConnectorConfig =
          new Configuration_(searchEngineName, Engine.config.loadSpecificProperties(connectorConfigFile),
              JavaFileUtil.platformIndependentPath(connectorConfigFile.getPath()));

      this.connectorConfig = new ConfigFile(engineConnectorConfig);
      baseStore =
          new MapPropertyStore(searchEngine.getDisplayName() + " configuration", new HashMap<>(
              connectorConfig.getSettingValues()));

      // if we have a real config, let's set it to enabled if it's currently
      // enabled, since we've got a config
      boolean enabled = searchEngine.hasBeenMarkedEnabled();
      // The existing file values may hold a stale enabled flag. It is overwritten with the
      // engine's current enabled state, so the form reflects the live status.
      SimpleProperties.saveBoolean(baseStore, getSearchEngineEnabledSettingName(), enabled);
    } else {
      baseStore = new MapPropertyStore(searchEngine.getDisplayName() + " configuration", new HashMap<>());
      this.connectorConfig = null;
    }

    // The defaults can be null when there is no template.
    this.store = baseStore.withDefaults(getDefaultPropertyStore());
  }

  @Override
  public final void modifyScope(Scope scope) {
    super.modifyScope(scope);

    scope.setVariable("searchEngineName", searchEngineName);
    scope.setVariable("action", action);

    if (connectorConfigTemplate != null) {
      scope.setVariable("template", connectorConfigTemplate);
    }

    // htmltitle and pagetitle both come from the engine's "setup_title" key.
    final String title = SimpleProperties.loadString(searchEngine.getConfiguration(), "setup_title");
    scope.setVariable("htmltitle", title);
    scope.setVariable("pagetitle", title);

    SearchEngineTag.setCurrentSearchEngine(scope, searchEngine);
  }
  
  @Override
  public final PropStore getPropertyStore() throws AuthenticationException {
    // we maintain the store
    return store;
  }

  @Override
  public final void notifyApplyChanges(GetProperty values) {
    // This returns when the action is not save or when there is no template, so nothing is
    // written unless a save was requested and a template is available.
    if (!ACTION_SAVE.equals(action) || connectorConfigTemplate == null) {
      return;
    }

    // Order matters here. The journal flag is written first, then the connector file, then caches
    // are cleared, and only after that is the engine reloaded, so the reload sees the new file.
    try {
      // save the values of the journal
      saveJournalProps(values);

      // modify our store by adding the new values on top
      PropStore mystore = store.withDefaults(getSettingType().getDefaultValues());

      // update the connector
      connectorConfigTemplate.save(context, getConnectorConfigFile(), mystore);

      // clear the caches
      tsi.admin.ServerAdmin.clearCaches(CACHES_TO_CLEAR());

      // reload our local search engine
      searchEngine =
          (SearchEngine_<?, ?>) ConfigurationManager.getSearchFactory()
              .getSearchEngine(searchEngineName);

      // searchEngine now refers to the reloaded instance. If the reload returned null, this line
      // throws into the catch block, and the getDisplayName call in that block would throw again.
      addConfirmationMessage(i18n.core(
          "extsearch_setup_confirmation_message",
          new String[] { searchEngine.getDisplayName() }));

    } catch (Exception e) {
      addErrorMessage(i18n.core("extsearch_setup_error_message",
          new String[] { searchEngine.getDisplayName() })
          + " " + e.getMessage());

      Debug.logError(e,
          "There was an unexpected problem configuring the "
              + searchEngine.getName()
              + " search engine");
    }

    // The collection action runs even when the save above failed.
    if (values.hasProperty("setup_collection_action")) {
      final SearchSetupCollectionAction.ActionType actionType =
          ObjectsUtil.enumFromString(
              SearchSetupCollectionAction.ActionType.class,
              values.getProperty("setup_collection_action"),
              SearchSetupCollectionAction.ActionType.NONE);
      applyCollectionAction(actionType, values);
    }
  }

  public final SearchEngine_<?, ?> getSearchEngine() {
    return this.searchEngine;
  }

  /*** INTERNAL STORE ***/

  @Override
  protected final SettingProvider createSettingProvider() {
    // A provider class in the container config takes precedence. The template's config is tried
    // next, then labels built from the template itself.
    SettingProvider candidate = SimpleProperties.loadInstance(config, "settingprovider", SettingProvider.class, null);

    if (candidate == null && connectorConfigTemplate != null) {
      candidate = SimpleProperties.loadInstance(connectorConfigTemplate.getConfiguration(), "settingprovider", SettingProvider.class, null);
    }

    if (candidate == null) {
      //
      // Load the contents of this settings file so that we can get the labels for the
      // settings.
      //
      return AbstractFileTemplateEdit.createTemplateSettingProvider(connectorConfigTemplate);
    } else {
      return candidate;
    }
  }

  /*** PRIVATE METHODS ***/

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
        // no reason to do anything
        break;
    }
  }

  private final void createCollectionIfNecessary() {
    try {
      SearchConnector.OperationResult<Boolean> result = searchEngine.getSearchConnector().ensureCollectionExists(context);
      result.throwException();

      if (result.result()) {
        addConfirmationMessage(i18n.core(
            "extsearch_collection_create_confirmation_message",
            new String[] { result.collectionName() }));
      } else {
        addConfirmationMessage(i18n.core(
            "extsearch_collection_exists_check_yes_confirmation_message",
            new String[] { result.collectionName() }));
      }
    } catch (Exception e) {
      addErrorMessage(i18n.core("extsearch_create_collection_error_message",
          searchEngine.getDisplayName(),
          e.getMessage()));
      Debug.logError(e, "Failed to create the collection for the "
          + searchEngine.getName()
          + " search engine");
    }
  }

  /**
   * Does nothing when the requested name equals the current collection. A null current name always
   * attempts the change.
   */
  private final void useExisting(String newName) {
    SearchConnector connector = searchEngine.getSearchConnector();
    final String existingName = searchEngine.getSearchConfig().getCollectionName();

    // check to see if anything changed
    if (existingName != null
        && existingName.equals(newName)) {
      return;
    }

    try {
      SearchConnector.OperationResult<SearchConfig.CollectionChangeResult> result = connector.setCollection(context, newName);
      result.throwException();

      // Messages appear only when the connector reports an actual change. Whether the collection
      // exists is checked afterwards, purely to choose the wording.
      if (result.result().changed()) {
        // check to see if it exists
        if (connector.collectionExists(context).exists()) {
          addConfirmationMessage(i18n.core(
              "extsearch_collection_use_existing_confirmation_message_exists_check_yes",
              new String[] { newName }));
        } else {
          addConfirmationMessage(i18n.core(
              "extsearch_collection_use_existing_confirmation_message_exists_check_no",
              new String[] { newName }));
        }
      }
    } catch (Exception e) {
      addErrorMessage(i18n.core("extsearch_collection_use_existing_error_message",
          searchEngine.getDisplayName(),
          newName)
          + " " + e.getMessage());

      Debug.logError(e, "Failed to set the collection for the "
          + searchEngine.getName()
          + " search engine");
    }
  }

  private final void checkCollection() {
    try {
      SearchConnector.CollectionExistenceStatusCheckResult result =
          searchEngine.getSearchConnector().checkCollectionExists(context);
      result.throwException();

      if (result.exists()) {
        addConfirmationMessage(i18n.core(
            "extsearch_collection_exists_check_yes_confirmation_message",
            new String[] { result.collectionName() }));
      } else {
        addConfirmationMessage(i18n.core(
            "extsearch_collection_exists_check_no_confirmation_message",
            new String[] { result.collectionName() }));
      }
    } catch (Exception e) {
      addErrorMessage(i18n.core("extsearch_check_collection_error_message",
          new String[] { searchEngine.getDisplayName() })
          + " " + e.getMessage());
    }
  }

  /**
   * What db property specifies that we have enabled the specified engine?
   */
  private final String getSearchEngineEnabledJournalPropName() {
    // Defaults to the engine name followed by "search", for example "solr" gives "solrsearch".
    return SimpleProperties.loadString(searchEngine.getConfiguration(), PROP_NAME_JOURNAL_PROP_NAME_ENGINE_ENABLED,
        searchEngineName + "search");
  }

  /**
   * What setting specifies that we have enabled the specified engine?
   */
  private final String getSearchEngineEnabledSettingName() {
    // Defaults to the "enabled" key namespaced under the engine name.
    return SimpleProperties.loadString(searchEngine.getConfiguration(), PROP_NAME_SETTING_NAME_ENGINE_ENABLED,
        SimplePropertyNameMapper.ns(searchEngineName, "enabled"));
  }

  private final String getConnectorName() {
    return SimpleProperties.loadString(searchEngine.getConfiguration(), PROP_NAME_CONNECTOR_CONFIG_NAME);
  }

  /**
   * Maps to "settings/<connector_config_name>.properties". If the name is unset, loadString's
   * default determines the resulting file name.
   */
  private final File getConnectorConfigFile() {
    return Engine.config.getMappedSystemFile("settings/" + getConnectorName()
        + ".properties");
  }

  private GetProperty getDefaultPropertyStore() {
    if (connectorConfigTemplate == null) {
      return null;
    }
    return connectorConfigTemplate.getConfiguration().getNamespace("default");
  }

  /**
   * Copies the submitted enabled setting into the journal's db property and commits the change, so
   * the flag persists outside the connector file.
   */
  private final void saveJournalProps(GetProperty values) {
    JournalInfo<?> ji = tsi.admin.ServerAdmin.getJournalInfo();

    // the JDataInterpreter is how we actually access the db's
    // properties
    PropStore rawJProps = ji.getJournalDataInterpreter().
        getPropStoreForReadWrite(((Context_) context).getUserContext());

    // store the enabled flag under the engine's db property
    rawJProps.putProperty(getSearchEngineEnabledJournalPropName(),
        SimpleProperties.loadString(values, getSearchEngineEnabledSettingName()));

    // Nothing is persisted until this commit succeeds.
    rawJProps.commitChanges(AdminRecord_.createInstance());
  }
}
