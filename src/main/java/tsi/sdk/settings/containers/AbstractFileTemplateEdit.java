package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.ConfigSettingProvider;
import com.bralatix.sdk.settings.ForwardingSettingProvider;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingProvider;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ComparatorsUtil;

import core.traction.Engine;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.config.Configuration_;
import tsi.config.FileTemplateFactory_;
import tsi.config.FileTemplate_;
import tsi.config.PluginFactory_;

/**
 * Template driven editor for files in the configuration dir.
 */
public abstract class AbstractFileTemplateEdit<C extends ConfiguredElement> extends MapContainer {

  protected static final String PROP_NAME_SELECTABLE_TYPES = "selectable_types";

  /**
   * Retuns a set of the types below the superType supported for this template
   * file
   * 
   * @param config
   *        the file template config for the template
   * @param selectable_types_prop
   *        the property name to use for loading the types
   * 
   * @return null if all should be selectable, otherwise a set of the one's that
   *         should
   */
  public static final Set<Class<?>> getSelectableTypes(final GetProperty config, final String selectable_types_prop) {

    if (config.hasProperty(selectable_types_prop)) {

      return SimpleProperties.loadSet(config, selectable_types_prop)
          .stream()
          .map(cls -> NativeTypeConversion.stringToClass(cls, null))
          .filter(Objects::nonNull)
          .collect(Collectors.toSet());
    }

    return null;
  }

  public static final String PARAM_DIR = "dir";
  public static final String PARAM_TEMPLATE_DIR = "template_dir";

  /** the key to get the name of the file */
  public static final String PARAM_NAME = "name";

  /** the key to get the requested action, values below */
  public static final String PARAM_ACTION = "operation";

  /** this is the param that holds the user submitted display name */
  public static final String PARAM_DISPNAME = "dispname";

  /**
   * this is the param that thells whether this file should be shared amongst all
   * users
   */
  public static final String PARAM_SHARED = "shared";

  public static final String PARAM_COPY_FROM = "from";

  public static final String PROP_EXTENSION = "extension";

  public static final String PROP_EDIT_PERMISSION = "edit_permission";

  public static final String PROP_SAVE_LOCAL_STORE = "save_local_store";

  /** this is the main action */
  public static final String ACTION_SAVE = "save";

  public static final String ACTION_DELETE = "delete";

  public static final String ACTION_COPY = "copy";

  public static final String PROP_REDIRECT_AFTER_SAVE = "redirect_after_save";

  public static final String PROP_CLEARCACHES_AFTER_SAVE = "clearcaches_after_save";

  /** the name of the template to select by default */
  public static final String VIEW_PROP_DEFAULT_TEMPLATE = "default_template";

  /** set to true to signal that file ownership is supported */
  public static final String VIEW_PROP_SUPPORT_OWNER = "support_owner";

  public static final String VAR_UNLICENSED_PLUGIN_INFO = "unlicensedPluginInfo";

  /**
   * The different states that can determine whether a templated file can be
   * deleted.
   */
  protected static enum DeletePermissionStatus {
    ALLOWED(true), DENIED_TEMPLATE(false), DENIED_NOT_OWNER(false), DENIED_SHARED_NO_MANAGEMENT_PERMISSION(false),
    DENIED_OTHER(false);

    private final boolean allowed;

    private DeletePermissionStatus(final boolean allowed) {
      this.allowed = allowed;
    }

    /**
     * Returns whether the status translates to an allowance status.
     * 
     * @return True if the setting is allowed, otherwise false.
     */
    public final boolean isAllowed() {
      return this.allowed;
    }
  }

  /** Supports comparing by key based on the key's display name. */
  protected static final Comparator<String> getConfiguredElementKeyDisplayNameComparator(
      final Map<String, Map<String, Object>> mainMap) {

    return Comparator.comparing((String key) -> String.valueOf(mainMap.get(key).get("displayname")),
        ComparatorsUtil.STRING_CASE_INSENSITIVE_ORDER_WITH_NULLS_FIRST).thenComparing(String.CASE_INSENSITIVE_ORDER);
  }

  /**
   * Returns a list of the property names that should not be copied when
   * performing a copy operation.
   */
  public static final Set<String> getSkipCopyPropertyNames() {

    return ImmutableSet.of("name", "__template");
  }

  /**
   * Returns a SettingProvider that will create a setting container based on the
   * provided FileTemplate_.
   *
   */
  public static final SettingProvider createTemplateSettingProvider(final FileTemplate_ template) {

    return new FileTemplateSettingProvider(template);
  }

  /** Extends the default setting resolution chain to use the template files */
  private static final class FileTemplateSettingProvider
      extends ForwardingSettingProvider {

    private final FileTemplate_ template;

    private final ConfigSettingProvider defaultProvider;

    private FileTemplateSettingProvider(final FileTemplate_ template) {

      this.template = template;
      this.defaultProvider = new ConfigSettingProvider();
    }

    @Override
    @Nonnull
    protected final SettingProvider delegate() {
      return defaultProvider;
    }

    @Override
    public final List<? extends Setting> getSettings(final SettingContainer container) {

      if (template != null) {
        String settingsSpec = template.getSettings();
        if (settingsSpec != null) {
          return SettingContainer.string2settings(container, settingsSpec);
        }
      }

      // if no spec, use the parents
      return super.getSettings(container);
    }

    @Override
    public final List<? extends AdminControl> getControls(final SettingContainer container) {

      if (template != null) {
        String controlsSpec = template.getControls();
        if (controlsSpec != null) {
          return SettingContainer.string2controls(container, controlsSpec);
        }
      }

      // if no spec, use the parents
      return super.getControls(container);
    }

    @Override
    public final List<? extends AdminObjectCollection> getCollections(final SettingContainer container) {

      if (template != null) {
        String collectionsSpec = template.getCollections();
        if (collectionsSpec != null) {
          return SettingContainer.string2collections(container, collectionsSpec);
        }
      }

      // if no spec, use the parents
      return super.getCollections(container);
    }
  }

  /**
   * Sort templates by their "name" property.
   */
  private static final Comparator<GetProperty> TEMPLATE_NAME_ORDER = Comparator
      .comparing(
          (GetProperty templateProperties) -> templateProperties.getProperty("name"),
          String.CASE_INSENSITIVE_ORDER);

  private static final Comparator<GetProperty> TEMPLATE_DISPAY_NAME_ORDER = Comparator
      .comparing(
          (GetProperty templateProperties) -> templateProperties.getProperty("display_name"),
          String.CASE_INSENSITIVE_ORDER);

  protected static final Comparator<GetProperty> TEMPLATE_DISPLAY_NAME_AND_NAME_ORDER = TEMPLATE_DISPAY_NAME_ORDER
      .thenComparing(TEMPLATE_NAME_ORDER);

  /**
   * Converts from a set of Templates to a set of GetPropertys.
   *
   * @param templates
   *        The set of templates to convert to templated file GetPropertys
   */
  private static final List<? extends GetProperty> getTemplatesAsGetProperties(final List<FileTemplate_> templates) {

    return templates.stream()
        .map(Template2GetProperty::new)
        .collect(Collectors.toList());
  }

  protected final FileTemplateFactory_ factory;

  /* this will be the template */
  protected FileTemplate_ template;

  /* This is when we save/delete */
  protected String requestedAction;

  /* The path of the generated file */
  protected String filePath;

  protected String fileName; // under the dir

  protected String generatedFileDirectoryPath;

  protected String templateDirectoryPath;

  protected String extension;

  /* -1 when the file has no owner */
  protected int ownerId;

  protected boolean fileIsShared;

  private final Set<Class<?>> selectableTypes;

  /*
   * this is someting specific to file used for the file, not for the template
   */
  protected String display_name;

  protected boolean isTemplate;

  protected boolean saveFileAsShared;

  protected final boolean fileOwnershipSupported;

  protected boolean saveLocalStore;

  protected boolean copied;

  protected C result;

  protected final List<C> files;

  protected List<FileTemplate_> templates;

  /* Set when a file is saved */
  protected String savedConfigurationName;

  private final class OptionFilterRequest
      extends FileTemplateFactory_.SimpleDefaultFilterRequest<C> {

    private final boolean requireSelectable;

    private final boolean requireTemplated;

    private OptionFilterRequest(final boolean requireSelectable, final boolean requireTemplated) {

      super(
          generatedFileDirectoryPath,
          extension,
          templateDirectoryPath,
          getElementSuperType(),
          getElementDefaultType());

      this.requireSelectable = requireSelectable;
      this.requireTemplated = requireTemplated;
    }

    @Override
    protected final User getRequiredOwner() {
      return AbstractFileTemplateEdit.this.getRequiredOwner();
    }

    @Override
    protected final boolean requireSelectable() {

      return this.requireSelectable;
    }

    @Override
    protected final boolean requireTemplated() {

      return this.requireTemplated;
    }

    @Override
    protected final boolean otherTest(final C element) {

      if (includeOptionForElement(element)) {
        return true;
      } else {

        return false;
      }
    }
  };

  private abstract static class GenericElement2GetProperty<E extends ConfiguredElement>
      implements GetProperty {

    private final E instance;

    GenericElement2GetProperty(final E instance) {
      this.instance = instance;
    }

    @Override
    public final Set<String> getPropertyNames() {
      return ImmutableSet.of(
          "name",
          "display_name",
          "display_name_short",
          "shared",
          "editable",
          "from_plugin",
          "plugin",
          "testable");
    }

    @Override
    public final String getProperty(final String name) {
      switch (name) {
        case "name":
          return this.instance.getName();
        case "display_name":
          return this.instance.getDisplayName();
        case "display_name_short":
          return this.instance.getShortDisplayName();
        case "shared":
          return NativeTypeConversion
            .booleanToString(
                         SimpleProperties.loadBoolean(
                             this.instance.getConfiguration(),
                             "ftf_shared",
                             false));
        case "editable":
          return NativeTypeConversion.booleanToString(this.instance.isEditable());
        case "from_plugin":
          return NativeTypeConversion.booleanToString(this.instance.isFromPlugin());
        case "plugin":
          return this.instance.getPluginName();
        case "testable":
          return NativeTypeConversion.booleanToString(isTestable(this.instance));
        case null, default:
          return null;
      }
    }

    abstract boolean isTestable(E templatedFile);
  }

  /**
   * An implementation of GetProperty backed by a FileTemplate_. Templates are
   * never testable.
   */
  private static final class Template2GetProperty extends GenericElement2GetProperty<FileTemplate_> {

    Template2GetProperty(FileTemplate_ template) {

      super(template);
    }

    @Override
    final boolean isTestable(FileTemplate_ templatedFile) {
      return false;
    }

  }

  private final class Element2GetProperty
      extends GenericElement2GetProperty<C> {

    Element2GetProperty(C element) {

      super(element);
    }

    @Override
    final boolean isTestable(C templatedFile) {

      return AbstractFileTemplateEdit.this.isTestable(templatedFile);
    }

  }

  /**
   * Base constructor.
   **/
  public AbstractFileTemplateEdit(final Context context, final Configuration config) {

    super(context, config);
    this.factory = ConfigurationManager.getFileTemplates();

    this.selectableTypes = getSelectableTypes(config, PROP_NAME_SELECTABLE_TYPES);

    CTractionUrl url = context.getUrl();
    this.requestedAction = SimpleProperties.loadString(url, PARAM_ACTION);
    this.generatedFileDirectoryPath = getGeneratedFileDirectoryPath();
    this.templateDirectoryPath =
        ObjectUtils.getIfNull(this.getCustomTemplateDirectoryPath(), this.generatedFileDirectoryPath);
    this.fileName = SimpleProperties.loadString(url, PARAM_NAME);

    this.extension =
        SimpleProperties.loadString(config, PROP_EXTENSION, ".properties");

    this.files = getSelectableConfiguredElements();

    this.templates = getTemplates();

    this.fileOwnershipSupported =
        context.getViewAssembly().getConfiguration().getBooleanProperty(VIEW_PROP_SUPPORT_OWNER);

    initTemplate();

    if (this.template != null) {
      this.saveLocalStore = getInitSaveLocalStore();
    }

    this.saveFileAsShared =
        !this.fileOwnershipSupported || SimpleProperties.loadBoolean(url, PARAM_SHARED, false);

    initStore();
  }

  protected boolean getInitSaveLocalStore() {
    return SimpleProperties.loadBoolean(this.template.getConfiguration(), PROP_SAVE_LOCAL_STORE, false);
  }

  private final void initStore() {

    PropStore useStore;

    if (treatAsEditable()) {
      useStore = getInitPropStoreForEditable();
    } else {
      useStore = getInitPropStoreForUneditable();
    }

    if (this.template != null) {
      // Add the default settings from the template.
      useStore = useStore.withDefaults(getDefaultPropertyStore());
    }

    setStore(useStore);
  }

  protected String getGeneratedFileDirectoryPath() {

    return SimpleProperties.loadString(context.getUrl(), PARAM_DIR, SimpleProperties.loadString(config, PARAM_DIR));
  }

  protected String getCustomTemplateDirectoryPath() {

    return SimpleProperties.loadString(
        context.getUrl(),
        PARAM_TEMPLATE_DIR,
        SimpleProperties.loadString(config, PARAM_TEMPLATE_DIR));
  }

  private final PropStore getInitPropStoreForEditable() {

    /**
     * Read in the settings that are specified in the main map. We used a map
     * backed container, which allows us to set random values in the settings
     * container, allowing us to update the UI and store these values.
     */
    return getSettingValuesMapContainer();
  }

  private final PropStore getInitPropStoreForUneditable() {

    var map = getMap();

    return SimpleProperties.asImmutablePropStore(map);
  }

  private final MapPropertyStore getSettingValuesMapContainer() {

    var map = getMap();
    var name = "Editable setting values";

    return new MapPropertyStore(name, map);
  }

  protected List<C> getAllConfiguredElements() {

    return this.factory.getFiles(new OptionFilterRequest(false, false));
  }

  protected List<C> getSelectableConfiguredElements() {

    return this.factory.getFiles(new OptionFilterRequest(true, requireTemplated()));
  }

  protected boolean requireTemplated() {

    return SimpleProperties.loadBoolean(this.config, "require_templated", false);
  }

  protected List<FileTemplate_> getTemplates() {

    return factory.getTemplates(templateDirectoryPath, generatedFileDirectoryPath);
  }

  /**
   * The logic for this is as follows. The following actions will cause an
   * instance to be forced into the editable state
   * 
   * 1. the object is a template 2. the user has changed the display name 3. the
   * user has changed the shared flag
   * 
   * If none of the above are true, and the map has an "editable" key, then the
   * editability of the configuration is used. Otherwise, a safe editable is
   * used
   */
  private boolean treatAsEditable() {

    // Templates are always editable because they can be overridden, even if the
    // base form is in the plugins themselves
    if (this.isTemplate) {
      return true;
    }

    // Make sure we know if this should be an editable form even if a "editable"
    // key is present
    String newDisplayName;
    if (SimpleProperties.loadBoolean(this.context.getUrl(), "isDirty", false)) {
      newDisplayName = SimpleProperties.loadString(this.context.getUrl(), PARAM_DISPNAME, null);
    } else {
      newDisplayName = null;
    }

    if ((newDisplayName != null && !newDisplayName.equals(this.display_name))
        // Switching to unshared requires overriding a non-editable shared file
        || (this.fileOwnershipSupported && this.fileIsShared != this.saveFileAsShared)) {

      // The data that comes in is the "new" data. Which is stuff like display
      // name, not real settings
      getMap().remove("editable");

      // if the display name has changed, we know we should be editable, so do
      // that
      return true;
    }

    // here we have an editable setting for the data, use that
    return NativeTypeConversion.stringToBoolean(getMap().get("editable"), true);
  }

  /**
   * Determines whether the current user has permission to manage the shared
   * files.
   * 
   * @return true if the user has permission to manage all shared files
   **/
  private boolean hasManagementPermission() {

    // the configured edit permission, by default server administration
    String permission = SimpleProperties.loadString(this.config, PROP_EDIT_PERMISSION, null);
    if (permission == null) {
      return this.context.getSecurityManager().checkServerAdminQ();
    }
    return this.context.getSecurityManager().checkPermissionQ(Permission.getPermission(permission));
  }

  /**
   * If the default template name is specified make sure it exists or else
   * return the first template.
   */
  private final String getDefaultTemplateFilename() {

    String defaultTemplateName = getDefaultTemplateName();

    if (defaultTemplateName != null) {

      for (FileTemplate_ t : this.templates) {

        String tname = t.getName();

        if (defaultTemplateName.equals(tname)) {
          return tname;
        }
      }
    }

    if (this.templates.isEmpty()) {
      return null;
    }

    return this.templates.get(0).getName();
  }

  /** search the view properties for the default template */
  private final String getDefaultTemplateName() {

    ViewAssembly viewAssembly = this.context.getViewAssembly();
    if (viewAssembly == null) {return null;}

    return SimpleProperties.loadString(
        viewAssembly.getConfiguration(),
        VIEW_PROP_DEFAULT_TEMPLATE);
  }

  /**
   * Load the template file and if necessary the requested file and set the
   * results into the main map container, this.setMap() must be used.
   * 
   * Called in the constructor.
   */
  protected void initTemplate() {

    if (this.fileName == null) {

      if (!this.templates.isEmpty()) {

        // default to first template when no name is given. If there are no
        // templates we will use the saved file
        this.isTemplate = true;
        this.fileName = getDefaultTemplateFilename();

      } else if (this.files.isEmpty()) {

        // there is no point in trying to construct the edit bar in this case
        throw new IllegalStateException(
            "Tried to initialize the template with no name parameter and no existing templates or saved files. There must be at least one template or one saved file.");
      } else {

        // When there are saved files for the edit configuration's file
        // directory, but no files for the edit configuration's template name,
        // default to the first back-end saved file
        this.isTemplate = false;

        this.fileName = this.files.get(0).getName();
      }

    } else {

      this.isTemplate = this.fileName.endsWith(".template");

      if (this.isTemplate) {

        // strip off extension
        this.fileName = this.fileName.substring(0, this.fileName.length() - 9);

      }
    }

    set_path_components(this.generatedFileDirectoryPath, this.fileName, this.extension);

    if (this.isTemplate) {

      this.template = factory.getTemplate(templateDirectoryPath, generatedFileDirectoryPath, this.fileName);

      if (SimpleProperties.loadBoolean(this.context.getUrl(), "isDirty", false)) {
        this.display_name = SimpleProperties.loadString(this.context.getUrl(), PARAM_DISPNAME, null);
      }

    } else {

      // Not based on a template
      this.result = getInitSavedFile();

      if (this.result != null) {

        this.template = factory.getTemplate(templateDirectoryPath, generatedFileDirectoryPath, result.getTemplateName());

        var map = new HashMap<>(this.result.getSettingValues());

        // overwrite any display name from the template
        this.display_name = this.result.getDisplayName();

        if (this.fileOwnershipSupported) {

          var resultconfig = this.result.getConfiguration();
          this.ownerId = SimpleProperties.loadInt(resultconfig, "ftf_ownerid", -1);
          this.fileIsShared = SimpleProperties.loadBoolean(resultconfig, "ftf_shared", true);

        } else {

          // belongs to nobody, and is shared
          this.ownerId = -1;
          this.fileIsShared = true;
        }

        this.setMap(map);

      } else {

        // didn't find it, probably a random string... fall back on the normal
        // setup (set the file name to be null so that it is successful on a
        // second pass)
        this.fileName = null;

        initTemplate();
      }
    }
  }

  /**
   * Tries to find a preexisting file for the fileName, this is null if is a
   * template
   * 
   * @return null for template based cases, otherwise we'll try and find the
   *         existing file
   **/
  protected final C getInitSavedFile() {
    return this.files.stream().filter(file -> file.getName().equals(this.fileName)).findAny().orElse(null);
  }

  protected final void set_path_components(String filepath) {

    this.filePath = filepath;

    this.fileName = JavaFileUtil.stripExtension(JavaFileUtil.stripPath(filepath));
    this.generatedFileDirectoryPath = JavaFileUtil.stripLastPathComponent(filepath);
    this.extension = "." + JavaFileUtil.getExtension(filepath, "");
  }

  protected final void set_path_components(String directory, String filename, String extension) {

    this.fileName = filename;
    this.generatedFileDirectoryPath = directory;
    this.extension = extension;
    this.filePath = directory + "/" + filename + extension;
  }

  @Override
  public void modifyScope(Scope scope) {

    super.modifyScope(scope);

    if (this.template == null) {
      modifyScopeForFileWithNoTemplate(scope);
    } else {
      modifyScopeForFileWithTemplate(scope);
    }

    modifyScopeWithTemplatesAndFiles(scope);

    if (!isTemplate && this.result != null) {
      scope.putBooleanProperty("testable", isTestable(result));
    } else {
      scope.putBooleanProperty("testable", false);
    }
  }

  private final void modifyScopeForFileWithNoTemplate(Scope scope) {

    scope.setVariable("name", this.fileName);
    scope.setVariable("display_name", StringUtils.defaultString(this.display_name));
    scope.setVariable("description", this.generatedFileDirectoryPath + "/" + this.fileName + this.extension);

    if (this.result != null) {
      scope.setVariable("noTemplateDescription", this.result.getDescription());
    }

    scope.putBooleanProperty("istemplate", false);
  }

  private final void modifyScopeForFileWithTemplate(Scope scope) {

    // Check to see if the plugin for the template is licensed.
    var plugin = ConfigurationManager.getPluginFactory().getPlugin(this.template.getPluginName());

    if (plugin != null && !plugin.isLicensed()) {
      scope.setVariable(
          VAR_UNLICENSED_PLUGIN_INFO,
          i18n.core("configurator_unlicensed_plugin_message", PluginFactory_.getPluginDisplay(plugin)));
    }

    scope.setVariable("template", this.template);
    scope.setVariable("name", this.isTemplate ? this.fileName + ".template" : this.fileName);
    scope.setVariable("display_name", StringUtils.defaultString(this.display_name));
    scope.setVariable(
        "description",
        this.generatedFileDirectoryPath + "/"
            + this.fileName + (this.isTemplate ? ".template" : this.extension));
  }

  private final void modifyScopeWithTemplatesAndFiles(Scope scope) {

    // report whether the files can be shared
    scope.putBooleanProperty("ownershipsupported", this.fileOwnershipSupported);

    // if we are currently showing a user file, populate the "is shared" flag
    // with the current files value
    if (!this.isTemplate && this.fileOwnershipSupported) {
      scope.putBooleanProperty("shared", this.fileIsShared);
    }

    if (this.fileOwnershipSupported) {

      // break them into files and someones files
      ArrayList<C> publicFiles = new ArrayList<>();
      ArrayList<C> privateFiles = new ArrayList<>();
      for (var element : this.files) {

        if (SimpleProperties.loadBoolean(element.getConfiguration(), "ftf_shared", false)) {
          publicFiles.add(element);
        } else {
          privateFiles.add(element);
        }
      }

      scope.setVariable("sharedfiles", getElementsAsGetProperties(publicFiles));
      scope.setVariable("userfiles", getElementsAsGetProperties(privateFiles));

    } else {
      // everything because no ownership system
      scope.setVariable("files", getElementsAsGetProperties(this.files));
    }

    // Templates that are either selectable and/or the current template.
    ArrayList<FileTemplate_> selectableTemplates = new ArrayList<>();

    for (FileTemplate_ t : this.templates) {
      if (t.isSelectable()
          || (this.isTemplate && this.template != null && t.getName().equals(this.template.getName()))) {
        selectableTemplates.add(t);
      }
    }

    List<? extends GetProperty> sortedTemplates =
        getTemplatesAsGetProperties(selectableTemplates);

    // sort them by display name
    sortedTemplates.sort(TEMPLATE_DISPAY_NAME_ORDER);

    scope.setVariable("templates", sortedTemplates);
    scope.putBooleanProperty("istemplate", this.isTemplate);
    scope.putBooleanProperty("editable", isEditable());

    if (loadAllConfiguredElements()) {

      // if the value of the setting chooser needs to look the other possible
      // values (like if we need to bind the lists in the UI) then provide the
      // stuff here
      modifyScopeAllConfiguredElements(scope);
    }
  }

  /**
   * Subclasses override to determine if all the configured elements in the the
   * file tmplate's directoies should be read in as a part of the Scope.
   * 
   * @return true if all the configured elements should be loaded into the Scope
   *         as a var named params, false otherwise
   */
  protected boolean loadAllConfiguredElements() {

    // by default load the configured elements
    return true;
  }

  /**
   * A customization point to determine if the element can be tested or
   * "Generated".
   * 
   * @param element
   *        the element to check
   * @return true if the test should work, false otherwise. Default is true.
   */
  protected boolean isTestable(C element) {

    return true;
  }

  private final void modifyScopeAllConfiguredElements(final Scope scope) {

    Map<String, Map<String, Object>> name2props = new LinkedHashMap<>();

    var elements = getAllConfiguredElements();

    // Sort them by the display name
    elements.sort(Comparator.comparing(ConfiguredElement::getDisplayName));

    for (var element : elements) {
      name2props.put(element.getName(), getTemplateData(element));
    }

    scope.setVariable("params", JSONUtil.getPrintedObject(name2props));
  }

  private final Map<String, Object> getTemplateData(C element) {
    final HashMap<String, Object> data = new HashMap<>();
    storeTemplateData(element, data);
    return data;
  }

  protected final boolean isEditable() {

    return copied || getStore().getName().startsWith("Editable");
  }

  /**
   * Stuffs the information from an element into the provided HashMap
   * <code>map</code>
   * 
   * @param e
   *        the element to use as a source
   * @param map
   *        the map to stuff into
   */
  protected void storeTemplateData(C e, HashMap<String, Object> map) {

    map.put("name", e.getName());
    map.put("displayname", e.getDisplayName());

    map.put("editable", e.isEditable());
    map.put("description", e.getDescription());

    if (e.isFromPlugin()) {
      map.put("pluginname", e.getPluginName());
    }

    map.put("template", e.getTemplateName());

    map.put("shared", SimpleProperties.loadBoolean(e.getConfiguration(), "ftf_shared", false));
  }

  /** Wraps the elements as GetPropertys */
  private final List<? extends GetProperty> getElementsAsGetProperties(
      List<C> elements) {

    return elements.stream().map(element -> new Element2GetProperty(element)).collect(Collectors.toList());
  }

  /**
   * Called when the apply changes button is pressed. If the 'operation' is save
   * then a file is saved. If the operation is copy then settings from the
   * copy source are loaded. If operation = delete, then the file is
   * deleted.
   **/
  @Override
  public void notifyApplyChanges(GetProperty values) {

    if (this.template == null) {

      Debug.logWarning("A template is required to perform file templating operations.");
      return;
    }

    boolean skipRedirect = false;
    var url = this.context.getUrl().copy();

    try {
      // the store that will be written
      PropStore templateOperationStore = getTemplateOperationStore();

      boolean clearCaches = false;

      if (ACTION_SAVE.equals(this.requestedAction)) {

        clearCaches = doSave(templateOperationStore, url);

      } else if (ACTION_DELETE.equals(this.requestedAction)) {

        if (!doDelete(templateOperationStore, url)) {
          throw new MessageException("Unable to delete the instance.");
        }
        clearCaches = true;

      } else if (ACTION_COPY.equals(this.requestedAction)) {

        skipRedirect = doCopy(url);
      }

      if (clearCaches) {
        clearCaches();
      }

    } catch (IOException e) {
      throw new TractionRuntimeException(e);
    }

    // Determine how to handle what to do after the save or delete is finished.
    if (skipRedirect
        || !SimpleProperties.loadBoolean(getConfiguration(), PROP_REDIRECT_AFTER_SAVE, true)) {
      this.context.setUrl(url);

    } else {
      try {
        completeViewWithRedirect(url);
      } catch (IOException e) {
        Debug.logWarning(e, "Unable to complete view with redirect");
      }
    }
  }

  /**
   * Returns true if the display name for a new configuration should be unique
   * among other saved configurations. A common override is whether, in certain
   * cases, multiple configurations should be allowed to save instances with the
   * same display name.
   */
  protected boolean requireUniqueDisplayName() {

    if (this.template == null
        || SimpleProperties.loadBoolean(
                      this.template.getConfiguration(),
                      "require_unique_display_name",
                      true)) {

      return true;
    }

    return false;
  }

  protected boolean doSave(PropStore templateOperationStore, TractionUrl url) throws IOException {

    // See if we are editable.
    if (templateOperationStore == null) {

      // If our settings aren't allowed to be saved throw a warning up to
      // the user in the UI.
      throw new MessageException(
          "Cannot make changes to an uneditable instance.");
    }

    String dispname = SimpleProperties.loadString(url, PARAM_DISPNAME);

    if (dispname == null) {

      if (requireUniqueDisplayName()) {

        throw new IllegalStateException(
            "Can't save a copy of a template without specifying a display name.");
      } else {
        dispname = "";
      }
    }

    boolean manager = hasManagementPermission();

    ConfiguredElement existingElement = null;

    // check to see if the display name changed, otherwise, we're going to
    // overwrite this file, if shareable
    if (requireUniqueDisplayName()) {

      for (var file : this.files) {

        if (dispname.equals(file.getDisplayName())
            && (!this.fileOwnershipSupported
                     || SimpleProperties.loadBoolean(file.getConfiguration(), "ftf_shared", true) == this.saveFileAsShared)) {

          // found one, make sure this matches
          if (file.isEditable()) {

            existingElement = file;

          } else {

            throw new MessageException("Cannot save over an uneditable instance.");
          }
        }
      }
    } else {

      // A template is never saved over: a new generated file is created instead.
      if (!this.isTemplate) {
        existingElement = this.result;
      }

    }

    File generatedFile;

    if (existingElement != null) {

      if (this.fileOwnershipSupported) {

        // exists currently, see if it is properly owned
        var config = existingElement.getConfiguration();

        if (SimpleProperties.loadInt(config, "ftf_ownerid", -1) != this.context.getUser().getId()
            && !manager) {
          // user is not allowed to overwrite this file, instead
          // create a new one based on the user file
          this.saveFileAsShared = false;
          generatedFile = this.template.getNextGeneratedFile();
        } else {
          // full path to register the file copy
          generatedFile = Engine.config.findFile(existingElement.getPath());

          if (generatedFile == null) {
            generatedFile = this.template.getElementFile(existingElement.getName());
          }
        }

      } else {

        generatedFile = this.template.getElementFile(existingElement.getName());
      }

    } else {

      generatedFile = this.template.getNextGeneratedFile();
    }

    if (this.fileOwnershipSupported) {

      SimpleProperties.saveInt(templateOperationStore, "ftf_ownerid", this.context.getUser().getId());
      SimpleProperties.saveBoolean(templateOperationStore, "ftf_shared", this.saveFileAsShared);
    }

    SimpleProperties.saveString(templateOperationStore, "display_name", dispname);

    this.template.save(this.context, generatedFile, templateOperationStore, this.saveLocalStore);

    // Get configuration name
    this.savedConfigurationName = JavaFileUtil.stripExtension(generatedFile.getName());

    // Change the querystring to reflect where we are right now before we
    // redirect
    url.setParameter(PARAM_NAME, this.savedConfigurationName);

    return true;

  }

  /**
   * Gets the next output path for this configuration.
   *
   * Sub-implementations can override this method. Default will be to use the
   * template's method for retrieving the next output path.
   */
  protected String getNextOutputPath() {

    return this.template.getNextGeneratedFilePath();
  }

  /**
   * Delete the file so long as the user has rights to it.
   * 
   * @param templateOperationStore
   *        -- the store used to check the delete permission.
   * @param url
   *        -- the TractionUrl to be used.
   * */
  protected boolean doDelete(PropStore templateOperationStore, TractionUrl url) {

    var deletePermissionStatus = getDeletePermissionStatus(templateOperationStore);
    var file = Engine.config.getMappedSystemFile(this.filePath);

    if (deletePermissionStatus.isAllowed()) {

      var status = JavaFileUtil.deleteOrDeleteOnExit(file);

      if (status.failed()) {

        Debug.logWarning("Failed to delete templated file stored at " + file + ": " + status);

        return false;
      }

      Debug.logInfo("Deleted templated file at " + file + ".");
      // reset the name parameter
      url.removeParameter(PARAM_NAME);

      return true;
    }

    Debug.logWarning(
        Debug.file,
        SecurityExceptionUtil.operationNotPermittedException(context.getUser()),
        "The requesting user is not allowed to delete the templated file "
            + file
            + " (" + deletePermissionStatus + ")");

    return false;
  }

  /**
   * Returns a delete permission status that represents whether the correct
   * permissions exist to delete the configuration.
   * 
   * Delete requests need to satisfy the following rules:
   * 
   * 1) Templates cannot be deleted via this path
   * 
   * 2) A template operation store must exist
   * 
   * 3) The requesting user must either own the file or the file must be shared
   * and the user must also have management permission. I.e. if the user does
   * not own the file for deletion and management permission does not exist,
   * then the delete must fail.
   * 
   * 
   * @param templateOperationStore
   *        The property container for the requested deletion.
   * @return A delete permission status that represents whether the correct
   *         permissions exist to delete a configuration.
   */
  protected DeletePermissionStatus getDeletePermissionStatus(PropStore templateOperationStore) {

    if (this.isTemplate) {

      return DeletePermissionStatus.DENIED_TEMPLATE;

    }

    if (templateOperationStore == null) {

      return DeletePermissionStatus.DENIED_OTHER;
    }

    if (!this.fileOwnershipSupported) {

      return DeletePermissionStatus.ALLOWED;

    }

    // If the file is shared ensure that the user has management permission.
    if (this.fileIsShared) {

      if (hasManagementPermission()) {

        return DeletePermissionStatus.ALLOWED;

      } else {

        return DeletePermissionStatus.DENIED_SHARED_NO_MANAGEMENT_PERMISSION;

      }

    } else {

      // The requesting user must own the file in order to delete it. No other
      // user should have permission.
      if (context.getUser().getId() == this.ownerId) {

        return DeletePermissionStatus.ALLOWED;

      } else {

        return DeletePermissionStatus.DENIED_NOT_OWNER;

      }
    }
  }

  /**
   * Copies the settings of the requested source element into this editor. The
   * display name is set to a copy display name and the store becomes editable.
   * 
   * @return false if no source was requested, true otherwise
   */
  protected boolean doCopy(TractionUrl url) {

    String source = SimpleProperties.loadString(context.getUrl(), "source", null);

    if (source == null) {
      return false;
    }

    var copyLocale = ConfigurationManager
        .getI18nFactory()
        .getLocale(
            SimpleProperties.loadString(
                context.getUrl(),
                "copy_locale",
                null),
            false);

    TractionLocale saveLocale = null;

    if (copyLocale != null) {
      saveLocale = ThreadLocalData.getLocale();
      ThreadLocalData.setLocale(copyLocale);
    }

    try {

      // get the file, need to be in appropriate locale
      var sourceElement = this.getCopyElement(source);

      if (sourceElement == null) {
        throw new GenericNotFoundMessageException(
            "Could not find the source " + source + " to copy from.");
      }

      // If the source was found, from here on out that is our "primary"
      // object for retrieving data
      this.result = sourceElement;

      // Set the map to be the settings from the result
      Map<String, String> map = new HashMap<>(this.result.getSettingValues());

      this.display_name = getCopyDisplayName();
      map.put("display_name", this.display_name);

      setMap(map);

      // Change our set of properties back to those of the original
      // copied configuration.
      var copiedData = new HashMap<String, String>();

      // Load Configuration from existing configuration. This is to ensure that
      // we're only copying values from the persisted configuration.
      GetProperty vals = getResultSettingValuesConfiguration();

      // Copy the properties to the new map
      vals.copyTo(copiedData, getSkipCopyPropertyNames());

      // So our changes take effect.
      PropStore useStore = MapPropertyStore.createInstance("Copied Properties", copiedData);

      // Add the default settings from the template.
      useStore = useStore.withDefaults(getDefaultPropertyStore());

      setStore(useStore);

      // Mark the url as dirty so the copied values are used.
      url.setParameter("isDirty", "true");

      this.copied = true;

    } finally {

      if (saveLocale != null) {
        ThreadLocalData.setLocale(saveLocale);
      }
    }

    return true;
  }

  /**
   * Returns a Configuration_ containing the setting values.
   * 
   * @return A configuration that contains the currently persisted configuration
   *         properties.
   */
  private final Configuration getResultSettingValuesConfiguration() {
    return new Configuration_(this.result.getName(), getMap(), this.result.getConfiguration().getPath());
  }

  protected GetProperty getDefaultPropertyStore() {
    return this.template.getConfiguration().getNamespace("default");
  }

  /**
   * @param source
   *        The source to copy from. That configurated element will be returned.
   */
  protected C getCopyElement(String source) {

    return this.factory.getFile(
        this.generatedFileDirectoryPath,
        source,
        this.extension,
        this.templateDirectoryPath,
        getElementSuperType(),
        getElementDefaultType());
  }

  /** Subclasses can override this if more detail is htpossible */
  protected String getCopyDisplayName() {

    return i18n.core("templateedit_copy_display_name", new String[] { this.result.getDisplayName() });
  }

  private final void clearCaches() {

    var caches = getCachesToClearOnSaveOrDelete();

    if (!CollectionsUtil.isNullOrEmpty(caches)) {
      ServerAdmin.clearCaches(caches);
    }
  }

  protected Set<CacheType> getCachesToClearOnSaveOrDelete() {

    var cachenames = SimpleProperties.loadString(
        getConfiguration(),
        AbstractFileTemplateEdit.PROP_CLEARCACHES_AFTER_SAVE,
        "");

    return CacheType.cacheNamesToTypes(cachenames);
  }

  /*
   * Resets the Parameters and causes a complete call. URL arguments set in the
   * calling function are preserved
   */
  protected void completeViewWithRedirect(TractionUrl url) throws IOException {

    var res = this.context.getResponse();
    var viewConfig = this.context.getViewAssembly().getConfiguration();

    // Pass any hidden variables back around
    for (var hidden : SimpleProperties.loadSet(viewConfig, "hidden")) {
      url.keepParameter(hidden);
    }

    res.sendRedirect(url.toString());
    throw new ViewCompleteException();
  }

  /**
   * Return a {@link PropStore} containing the settings to be used by a save or
   * delete operation, with the default values of the setting type.
   */
  protected PropStore getTemplateOperationStore() {
    // Merge in the default settings from this container's setting type.

    return getStore().withDefaults(getSettingType().getDefaultValues());
  }

  /**
   * A customization point for getting the valid owner of the element.By default
   * return the current user.
   * 
   * @return the owning user for an element
   */
  protected User getRequiredOwner() {

    return this.context.getUser();
  }

  /** The super type * */
  protected abstract Class<C> getElementSuperType();

  /** The default type of element * */
  protected abstract Class<? extends C> getElementDefaultType();

  /**
   * Determines whether the specified element should be filtered for selection.
   *
   * If selectable types are configured, the element must be an instance of one
   * of them.
   *
   * @param element
   *        The element to consider for filtering.
   *
   * @return True if the element should have an option created for it, false
   *         otherwise.
   */
  protected boolean includeOptionForElement(C element) {

    if (this.selectableTypes == null) {
      return true;
    }

    return this.selectableTypes.stream().anyMatch(type -> type.isInstance(element));
  }

  @Override
  protected final SettingProvider createSettingProvider() {

    // if the container config has a setting provider then use that
    SettingProvider candidate =
        SimpleProperties.loadInstance(
            this.config,
            "settingprovider",
            SettingProvider.class,
            null);

    // Otherwise if the template config has the property, then create one
    // from that
    if (candidate == null && this.template != null) {

      candidate =
          SimpleProperties.loadInstance(
              this.template.getConfiguration(),
              "settingprovider",
              SettingProvider.class,
              null);
    }

    if (candidate == null) {
      return createTemplateSettingProvider(this.template);
    }

    return candidate;
  }

}
