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
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.config.CacheType;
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

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.config.Configuration_;
import tsi.config.FileTemplateFactory_;
import tsi.config.FileTemplate_;
import tsi.config.PluginFactory_;

/**
 * Abstract base class for editing generated files based on FileTemplates.  There 
 * are two main extension points: {@link #getElementSuperType()} and {@link #getElementDefaultType()}.
 */
public abstract class AbstractFileTemplateEdit<C extends ConfiguredElement> extends MapContainer
{
    // tag/param names and their defaults
    public static final String PARAM_DIR = "dir";
    public static final String PARAM_TEMPLATE_DIR = "template_dir";
    
    public static final String PARAM_NAME = "name";
    public static final String PARAM_ACTION = "operation";
    public static final String PARAM_DISPNAME = "dispname";
    public static final String PARAM_SHARED = "shared";

    public static final String PARAM_COPY_FROM = "from";

    public static final String PROP_EXTENSION = "extension";

    /**
     * Property name for the permission required to edit the file produced by the settings.
     */
    public static final String PROP_EDIT_PERMISSION = "edit_permission";

    /**
     * Property name for determining whether "save locally" is shown as an option.
     */
    public static final String PROP_SAVE_LOCAL_STORE = "save_local_store";
    
    // operations for the operate tag
    public static final String ACTION_SAVE = "save";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_COPY = "copy";
    
    public static final String PROP_REDIRECT_AFTER_SAVE = "redirect_after_save";

    public static final String PROP_CLEARCACHES_AFTER_SAVE = "clearcaches_after_save";
    
    /**
     * The presence of this property in the configured view signals that this is the 
     * template used for our controls.
     */
    public static final String VIEW_PROP_DEFAULT_TEMPLATE = "default_template";

    public static final String VIEW_PROP_SUPPORT_OWNER = "support_owner";
    
    /**
     * Variable name for unlicensed Plugin info in Scope.
     */
    public static final String VAR_UNLICENSED_PLUGIN_INFO = "unlicensedPluginInfo";
    
    /**
     * Typesafe enum for specifying the result of a permission check for 
     * whether we can delete a templated file.
     */
    protected enum DeletePermissionStatus
    {
        ALLOWED(true),
        DENIED_TEMPLATE(false),
        DENIED_NOT_OWNER(false),
        DENIED_SHARED_NO_MANAGEMENT_PERMISSION(false),
        DENIED_OTHER(false);

        private DeletePermissionStatus(boolean allowed)
        {
            this.allowed = allowed;
        }
        
        public final boolean isAllowed()
        {
            return allowed;
        }
        
        private final boolean allowed;
    }
    
    /**
     * Exposes name, display names, shared/editable/plugin flags and testability of ConfiguredElements.
     */
    private static abstract class GenericElement2GetProperty<E extends ConfiguredElement> implements GetProperty 
    {
        private final E instance;
        
        GenericElement2GetProperty(E instance)
        {
            this.instance = instance;
        }

        @Override
        public final String[] getPropertyNames()
        {
            return new String[] { "name", "display_name", "display_name_short", "shared", "editable", "from_plugin", "plugin", "testable" };
        }

        @Override
        public final String getProperty(final String name)
        {
           return switch (name) 
           {
                case "name" -> instance.getName();
                case "display_name" -> instance.getDisplayName();
                case "display_name_short" -> instance.getShortDisplayName();
                case "shared" -> NativeTypeConversion.booleanToString(SimpleProperties.loadBoolean(instance.getConfiguration(), "ftf_shared", false));
                case "editable" -> NativeTypeConversion.booleanToString(instance.isEditable());
                case "from_plugin" -> NativeTypeConversion.booleanToString(instance.isFromPlugin());
                case "plugin" -> instance.getPluginName();
                case "testable" -> NativeTypeConversion.booleanToString(isTestable(instance));
                case null, default -> null;
            };
        }

        abstract boolean isTestable(final E element);
    }
    
    /**
     * Auxiliary GetProperty wrapper for FileTemplate instances
     * for sending values to the view engine.
     */
    private final static class Template2GetProperty extends GenericElement2GetProperty<FileTemplate_>
    {
        Template2GetProperty(FileTemplate_ template)
        {
            super(template);
        }

        @Override
        final boolean isTestable(final FileTemplate_ template)
        {
            return false;
        }
    }

    private final static class FileTemplateSettingProvider extends ForwardingSettingProvider
    {
        private final FileTemplate_ template;
        private final ConfigSettingProvider defaultProvider;

        private FileTemplateSettingProvider(FileTemplate_ template)
        {
            this.template = template;
            this.defaultProvider = new ConfigSettingProvider();
        }

        @Override
        @Nonnull
        protected final SettingProvider delegate()
        {
            return defaultProvider;
        }

        @Override
        public final List<? extends Setting> getSettings(final SettingContainer container)
        {
            if (template != null)
            {
                String settingsSpec = template.getSettings();
                if (settingsSpec != null)
                    return SettingContainer.string2settings(container, settingsSpec);
            }
            return super.getSettings(container);
        }

        @Override
        public final List<? extends AdminControl> getControls(final SettingContainer container)
        {
            if (template != null)
            {
                final String controlsSpec = template.getControls();
                if (controlsSpec != null)
                    return SettingContainer.string2controls(container, controlsSpec);
            }
            return super.getControls(container);
        }

        @Override
        public final List<? extends AdminObjectCollection> getCollections(final SettingContainer container)
        {
            if (template != null)
            {
                final String collectionsSpec = template.getCollections();
                if (collectionsSpec != null)
                    return SettingContainer.string2collections(container, collectionsSpec);
            }
            return super.getCollections(container);
        }
    }

    /**
     * @return a {@link Comparator} for the keys of the given map, ordering by the "displayname" entry of each
     *      key's properties (case-insensitive, nulls first) and then by the key itself.
     */
    protected static final Comparator<String> getConfiguredElementKeyDisplayNameComparator(final Map<String, Map<String, Object>> mainMap)
    {
        return Comparator.comparing(
                    key -> String.valueOf(mainMap.get(key).get("displayname")),
                    ComparatorsUtil.STRING_CASE_INSENSITIVE_ORDER_WITH_NULLS_FIRST)
                .thenComparing(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * @return the names of the properties that are not copied to a new generated file: the name and the
     *      "__template" property.
     */
    public static final Set<String> getSkipCopyPropertyNames()
    {
        return ImmutableSet.of("name", "__template");
    }

    /**
     * @param template The {@link FileTemplate_} to customize the returned {@link SettingProvider} from.
     * 
     * @return A {@link SettingProvider} that will create the {@link Setting}s, {@link AdminControl}s, and
     *          {@link AdminObjectCollection}s from the given {@link FileTemplate_}'s {@link FileTemplate_#getSettings()}, 
     *          {@link FileTemplate_#getControls()}, {@link FileTemplate_#getCollections()}. Settings not specified
     *          by the given {@link FileTemplate_} return the methods of a default {@link ConfigSettingProvider}.
     */
    public static final SettingProvider createTemplateSettingProvider(FileTemplate_ template)
    {
        return new FileTemplateSettingProvider(template);
    }

    private final static List<? extends GetProperty> getTemplatesAsGetProperties(final List<FileTemplate_> templates)
    {
        return templates.stream().map(Template2GetProperty::new).collect(Collectors.toList());
    }
    
    private final class OptionFilterRequest extends FileTemplateFactory_.SimpleDefaultFilterRequest<C>
    {
        private final boolean requireSelectable;
        private final boolean requireTemplated;
        
        private OptionFilterRequest(boolean requireSelectable, boolean requireTemplated)
        {
            super(AbstractFileTemplateEdit.this.generatedFileDirectoryPath, AbstractFileTemplateEdit.this.extension,
                  AbstractFileTemplateEdit.this.templateDirectoryPath,
                  AbstractFileTemplateEdit.this.getElementSuperType(),
                  AbstractFileTemplateEdit.this.getElementDefaultType());
            this.requireSelectable = requireSelectable;
            this.requireTemplated = requireTemplated;
        }

        @Override
        protected final User getRequiredOwner()
        {
            return AbstractFileTemplateEdit.this.getRequiredOwner();
        }

        @Override
        protected final boolean requireSelectable()
        {
            return requireSelectable;
        }
        
        @Override
        protected final boolean requireTemplated()
        {
            return requireTemplated;
        }

        @Override
        protected final boolean otherTest(final C element)
        {
            if (AbstractFileTemplateEdit.this.includeOptionForElement(element))
                return true;
            return false;
        }
    }
    
    /**
     * GetProperty wrapper for the configured elements, using this container's testability check.
     */
    private final class Element2GetProperty extends GenericElement2GetProperty<C> 
    {   
        Element2GetProperty(C element)
        {
            super(element);
        }

        @Override
        final boolean isTestable(final C instance)
        {
            return AbstractFileTemplateEdit.this.isTestable(instance);
        }
    }
    
    protected final FileTemplateFactory_ factory;
    
    /**
     * Template for the generated file:
     */
    protected FileTemplate_ template = null;
    
    protected String requestedAction = null;
    
    protected String filePath = null;
    protected String fileName = null;
    
    protected String generatedFileDirectoryPath = null;
    
    protected String templateDirectoryPath = null;

    protected String extension = null;
    
    protected int ownerId;
    
    protected boolean fileIsShared;
    
    private Set<Class<?>> selectableTypes;

    protected String display_name = null;
    
    /**
     * True iff the user is working with a template.
     */
    protected boolean isTemplate = false;

    protected boolean saveFileAsShared;
    
    protected boolean fileOwnershipSupported;

    protected boolean saveLocalStore;
    
    /**
     * True iff the data originated from a copied resource.
     */
    protected boolean copied = false;
    
    /**
     * The result to be written to a generated file.
     */
    protected C result = null;
    
    protected List<C> files = null;
    protected List<FileTemplate_> templates = null;
    
    protected String savedConfigurationName;

    /**
     * Creates the container using the configured file template factory.
     */
    public AbstractFileTemplateEdit()
    {
        factory = ConfigurationManager.getFileTemplates();
    }

    @Override
    public void init(Context context, GetProperty config, String name)
    {
        super.init(context, config, name);
        selectableTypes = getInitSelectableTypes(config);
        
        CTractionUrl url = context.getUrl();
        requestedAction = SimpleProperties.loadString(url, PARAM_ACTION);
        generatedFileDirectoryPath = getInitGeneratedFileDirectoryPath();
        templateDirectoryPath = getInitTemplateDirectoryPath();
        fileName = SimpleProperties.loadString(url, PARAM_NAME);
        extension = SimpleProperties.loadString(config, PROP_EXTENSION, ".properties");
        files = getSelectableConfiguredElements();
        templates = getTemplates();
        
        fileOwnershipSupported = getInitFileOwnershipSupported();
        
        initTemplate();
        if (template != null)
        {
            saveLocalStore = getInitSaveLocalStore();
        }
        
        saveFileAsShared = !fileOwnershipSupported || SimpleProperties.loadBoolean(url, PARAM_SHARED, false);
        
        initStore();
    }
    
    protected boolean getInitFileOwnershipSupported()
    {
        final ViewAssembly viewAssembly = context.getViewAssembly();
        if (viewAssembly == null)
            return false;
        return SimpleProperties.loadBoolean(viewAssembly.getConfiguration(), VIEW_PROP_SUPPORT_OWNER, false);
    }
    
    /**
     * @return whether the store for the template can be saved locally (true) or only shared.
     */
    protected boolean getInitSaveLocalStore()
    {
        return SimpleProperties.loadBoolean(template.getConfiguration(), PROP_SAVE_LOCAL_STORE, false);
    }
    
    private final void initStore()
    {
        final PropStore useStore;
        if (treatAsEditable())
            useStore = getInitPropStoreForEditable();
        else
            useStore = getInitPropStoreForUneditable();

        //Also, even if the file *is* uneditable, we still show the template default values.
        //Only do this if we have a template.
        if (template != null)
            setStore(useStore.withDefaults(getDefaultPropertyStore()));
        else
            setStore(useStore);
    }
    
    protected Set<Class<?>> getInitSelectableTypes(final GetProperty config)
    {
        if (config.hasProperty("selectable_types"))
        {
            return SimpleProperties.loadSet(config, "selectable_types").stream()
                    .map(cls -> NativeTypeConversion.stringToClass(cls, null))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        }
        return null;
    }
    
    protected String getInitGeneratedFileDirectoryPath()
    {
        return SimpleProperties.loadString(context.getUrl(), PARAM_DIR, SimpleProperties.loadString(config, PARAM_DIR));
    }

    protected String getInitTemplateDirectoryPath()
    {
        return SimpleProperties.loadString(context.getUrl(), PARAM_TEMPLATE_DIR, SimpleProperties.loadString(config, PARAM_TEMPLATE_DIR));
    }

    private final PropStore getInitPropStoreForEditable()
    {
        return getSettingValuesMapContainer();
    }
    
    private final PropStore getInitPropStoreForUneditable()
    {
        //Just make a generic immutable store.  Since it's uneditable, having empty values is okay.
        return SimpleProperties.asImmutablePropStore(getMap());
    }
    
    private final MapPropertyStore getSettingValuesMapContainer()
    {
        return new MapPropertyStore("Editable setting values", getMap());
    }
    
    /**
     * @return a listing of all files that we may attempt to fetch details for, regardless of whether
     * or not they are selectable according to filtering criteria.
     */
    protected final List<C> getAllConfiguredElements()
    {
        return factory.getFiles(new OptionFilterRequest(false, false));
    }

    /**
     * Returns the selectable {@link ConfiguredElement}s, filtered by {@link #requireTemplated()}
     * and {@link #includeOptionForElement(ConfiguredElement)}.
     * 
     * @return a list of filtered {@link ConfiguredElement}s as described above
     */
    protected List<C> getSelectableConfiguredElements()
    {
        return factory.getFiles(new OptionFilterRequest(true, requireTemplated()));
    }
    
    /**
     * @return whether only templated files are selectable; read from the "require_templated" config property.
     */
    protected boolean requireTemplated()
    {
        return SimpleProperties.loadBoolean(config, "require_templated", false);
    }
    
    /**
     * Returns the templates found for the template and generated file directories.
     * 
     * @return a list of file templates as described above
     */
    protected List<FileTemplate_> getTemplates()
    {
        return factory.getTemplates(getTemplateDirectoryPath(), getGeneratedFileDirectoryPath());
    }
    
    /**
     * Return whether the selected file or template should be edited.
     * 
     * @return true if the setting values should be held in an editable store.
     */
    private boolean treatAsEditable()
    {
        //Templates are nominally editable, their contents, templates aren't.
        if (isTemplate)
        {
            return true;
        }
        
        final String new_display_name;
        if (SimpleProperties.loadBoolean(context.getUrl(), "isDirty", false))
        {
            new_display_name = SimpleProperties.loadString(context.getUrl(), PARAM_DISPNAME, null);
        }
        else
            new_display_name = null;
        
        //Don't permit attempting to save over an uneditable setting value, if it's a *different* display name.
        //(We don't know whether there is an uneditable value already stored at the new display name).
        //Don't permit changing the shared status for the same reason.
        if (new_display_name != null && !new_display_name.equals(display_name)
            || fileOwnershipSupported && fileIsShared != saveFileAsShared)
        {
            getMap().remove("editable");
            return true;
        }
        else
        {
            return NativeTypeConversion.stringToBoolean((String) getMap().get("editable"), true);
        }
    }
    
    private boolean hasManagementPermission()
    {
        // the configured edit permission, by default server administration
        final String permission = SimpleProperties.loadString(config, PROP_EDIT_PERMISSION, null);
        if (permission == null)
        {
            return context.getSecurityManager().checkServerAdminQ();
        }
        return context.getSecurityManager().checkPermissionQ(Permission.getPermission(permission));
    }
    
    /**
     * Find the default template to load from the admin view's default template property, if it exists, else
     * the first available.
     */
    private final String getDefaultTemplateFilename()
    {
        final String defaultTemplateName = getDefaultTemplateName();
        if (defaultTemplateName != null)
        {
            for (final FileTemplate_ t : templates)
            {
                final String tname = t.getName();
                if (defaultTemplateName.equals(tname))
                    return tname;
            }
        }
        if (templates.isEmpty())
            return null; //Protective code.
        return templates.getFirst().getName();
    }
    
    /**
     * Gets the name of the default template specified in the view properties.
     * @return the name of the default template.  May be null if not specified.
     */
    private final String getDefaultTemplateName()
    {
        final ViewAssembly viewAssembly = context.getViewAssembly();
        if (viewAssembly == null)
            return null;
        return SimpleProperties.loadString(viewAssembly.getConfiguration(), VIEW_PROP_DEFAULT_TEMPLATE);
    }
    
    /**
     * Load the template or resulting file named by the request.
     */
    protected void initTemplate()
    {
        if (fileName == null)
        {
            //If no filename is available but we have templates, then it's a template.
            if (!templates.isEmpty())
            {
                isTemplate = true;
                fileName = getDefaultTemplateFilename();
            }
            else if (!files.isEmpty())
            {
                isTemplate = false;
                fileName = files.getFirst().getName();
            }
            else
            {
                throw new IllegalStateException("Tried to initialize the template with no name parameter and no existing templates or saved files. There must be at least one template or one saved file.");
            }
        }
        else
        {
            isTemplate = fileName.endsWith(".template");
            if (isTemplate)
            {
                fileName = fileName.substring(0, fileName.length()-".template".length());
            }
        }
        set_path_components(generatedFileDirectoryPath, fileName, extension);
        
        if (isTemplate)
        {
            template = factory.getTemplate(getTemplateDirectoryPath(), getGeneratedFileDirectoryPath(), fileName);
            if (SimpleProperties.loadBoolean(context.getUrl(), "isDirty", false))
            {
                display_name = SimpleProperties.loadString(context.getUrl(), PARAM_DISPNAME, null);
            }
        }
        else
        {
            result = getInitSavedFile();
            if (result != null)
            {
                template = factory.getTemplate(getTemplateDirectoryPath(), getGeneratedFileDirectoryPath(), result.getTemplateName());
                setMap(new HashMap<String, Object>(result.getSettingValues()));
                display_name = result.getDisplayName();
                if (fileOwnershipSupported)
                {
                    final Configuration resultconfig = result.getConfiguration();
                    ownerId = SimpleProperties.loadInt(resultconfig, "ftf_ownerid", -1);
                    fileIsShared = SimpleProperties.loadBoolean(resultconfig, "ftf_shared", true);
                }
                else
                {
                    ownerId = -1;
                    fileIsShared = true;
                }
            }
            else
            {
                //It might not exist if we are loading a non-template that was later deleted.
                fileName = null;
                initTemplate();
            }
        }
    }
    
    protected final C getInitSavedFile()
    {
        return files.stream().filter(file -> file.getName().equals(fileName)).findAny().orElse(null);
    }
    
    protected final void set_path_components(String filepath)
    {
        filePath = filepath;
        fileName = JavaFileUtil.stripExtension(JavaFileUtil.stripPath(filepath));
        generatedFileDirectoryPath = JavaFileUtil.stripFile(filepath);
        extension = '.'+JavaFileUtil.getExtension(filepath, "");
    }

    protected final void set_path_components(String directory, String filename, String extension)
    {
        this.fileName = filename;
        this.generatedFileDirectoryPath = directory;
        this.extension = extension;
        this.filePath = directory+'/'+filename+extension;
    }
    
    @Override
    public void modifyScope(Scope scope)
    {
        super.modifyScope(scope);
        
        if (template == null)
            modifyScopeForFileWithNoTemplate(scope);
        else
            modifyScopeForFileWithTemplate(scope);
        
        modifyScopeWithTemplatesAndFiles(scope);
        
        if (!isTemplate && result != null)
        {
            scope.putBooleanProperty("testable", isTestable(result));
        }
        else
        {
            scope.putBooleanProperty("testable", false);
        }
    }

    private final void modifyScopeForFileWithNoTemplate(final Scope scope)
    {
        scope.setVariable("name", fileName);
        scope.setVariable("display_name", StringUtils.defaultString(display_name));
        scope.setVariable("description", generatedFileDirectoryPath+'/'+fileName+extension);
        
        if (result != null)
            scope.setVariable("noTemplateDescription", result.getDescription());
        
        scope.putBooleanProperty("istemplate", false);
    }
    
    private final void modifyScopeForFileWithTemplate(final Scope scope)
    {
        //if the template's plugin is unlicensed, point it out here
        final Plugin plugin = ConfigurationManager.getPluginFactory().getPlugin(template.getPluginName());
        if (plugin != null && !plugin.isLicensed())
        {
            scope.setVariable(VAR_UNLICENSED_PLUGIN_INFO, i18n.core("configurator_unlicensed_plugin_message", new String[] { PluginFactory_.getPluginDisplay(plugin) }));
        }

        scope.setVariable("template", template);
        scope.setVariable("name", isTemplate ? fileName+".template" : fileName);
        scope.setVariable("display_name", StringUtils.defaultString(display_name));
        scope.setVariable("description", generatedFileDirectoryPath+'/'+fileName+(isTemplate ? ".template" : extension));
    }

    private final void modifyScopeWithTemplatesAndFiles(final Scope scope)
    {
        scope.putBooleanProperty("ownershipsupported", fileOwnershipSupported);
        if (!isTemplate && fileOwnershipSupported)
            scope.putBooleanProperty("shared", fileIsShared);
        
        if (fileOwnershipSupported)
        {
            //Split up the files
            final ArrayList<C> publicFiles = new ArrayList<C>();
            final ArrayList<C> privateFiles = new ArrayList<C>();
            for (final C element : files)
            {
                if (SimpleProperties.loadBoolean(element.getConfiguration(), "ftf_shared", false))
                    publicFiles.add(element);
                else
                    privateFiles.add(element);
            }
            
            //Add all
            scope.setVariable("sharedfiles", getElementsAsGetProperties(publicFiles));
            scope.setVariable("userfiles", getElementsAsGetProperties(privateFiles));
        }
        else
        {
            scope.setVariable("files", getElementsAsGetProperties(files));
        }
        
        //Needs to create the list of templates here:
        final ArrayList<FileTemplate_> selectableTemplates = new ArrayList<FileTemplate_>();
        //Only add (1) templates marked as selectable or (2) the template we are already on, even if unselectable.
        for (final FileTemplate_ t : templates)
        {
            if (t.isSelectable() || (isTemplate && template != null && t.getName().equals(template.getName())))
                selectableTemplates.add(t);
        }
        final List<? extends GetProperty> sortedTemplates = getTemplatesAsGetProperties(selectableTemplates);
        sortedTemplates.sort(TEMPLATE_DISPAY_NAME_ORDER);
        scope.setVariable("templates", sortedTemplates);
        scope.putBooleanProperty("istemplate", isTemplate);
        scope.putBooleanProperty("editable", isEditable());
        if (loadAllConfiguredElements())
            modifyScopeAllConfiguredElements(scope);
    }

    /**
     * By default, the scope will contain all configured elements. Override and set to <code>false</code>
     * to disable loading of additional files.
     * 
     * @return a boolean as described above
     */
    protected boolean loadAllConfiguredElements()
    {
        return true;
    }
    
    /**
     * By default, all configured elements are testable. A testable instance is one that has been determined to
     * have [likely] valid content that presumably could be used to run a test. Override to return <code>false</code>
     * to disable testability for the given instance.
     * 
     * @param instance the instance to check for testability
     * @return <code>true</code> if the given instance has [likely] valid content; <code>false</code> otherwise
     */
    protected boolean isTestable(final C instance)
    {
        return true;
    }
    
    /**
     * Stores template data for all configured elements into the given {@link Scope}
     * 
     * @param scope the scope
     */
    private final void modifyScopeAllConfiguredElements(Scope scope)
    {
        final Map<String, Map<String, Object>> name2props = new LinkedHashMap<String, Map<String, Object>>();
        final List<C> elements = getAllConfiguredElements();
        elements.sort(Comparator.comparing(ConfiguredElement::getDisplayName));
        for (final C element : elements)
            name2props.put(element.getName(), getTemplateData(element));

        scope.setVariable("params", JSONUtil.getPrintedObject(name2props));
    }

    /**
     * @param element the ConfiguredElement for which to obtain data
     * @return a Map of the data obtained (stored by subfunction)
     */
    private final Map<String, Object> getTemplateData(C element)
    {
        final HashMap<String, Object> data = new HashMap<>();
        storeTemplateData(element, data);
        return data;
    }
    
    /**
     * @return true if setting values should be editable.
     */
    protected final boolean isEditable()
    {
        return copied || getStore().getName().startsWith("Editable");
    }

    /**
     * Subclasses may override to supply additional details.
     * 
     * @param e the instance
     * @param map the map to store data into
     */
    protected void storeTemplateData(C e, HashMap<String, Object> map)
    {
        map.put("name", e.getName());
        map.put("displayname", e.getDisplayName());
        map.put("editable", e.isEditable());
        map.put("description", e.getDescription());
        if (e.isFromPlugin())
        {
            map.put("pluginname", e.getPluginName());
        }
        map.put("template", e.getTemplateName());
        map.put("shared", SimpleProperties.loadBoolean(e.getConfiguration(), "ftf_shared", false));
    }
    
    private final List<? extends GetProperty> getElementsAsGetProperties(final List<C> elements)
    {
        return elements.stream().map(element -> new Element2GetProperty(element)).collect(Collectors.toList());
    }
    
    private static final Comparator<GetProperty> TEMPLATE_NAME_ORDER = Comparator.comparing(templateProperties -> templateProperties.getProperty("name"), String.CASE_INSENSITIVE_ORDER);
    
    private static final Comparator<GetProperty> TEMPLATE_DISPAY_NAME_ORDER = Comparator.comparing(templateProperties -> templateProperties.getProperty("display_name"), String.CASE_INSENSITIVE_ORDER);
    
    protected static final Comparator<GetProperty> TEMPLATE_DISPLAY_NAME_AND_NAME_ORDER = TEMPLATE_DISPAY_NAME_ORDER.thenComparing(TEMPLATE_NAME_ORDER);
    
    @Override
   public void notifyApplyChanges(GetProperty values)
   {
       if (template == null)
       {
           Debug.logWarning("A template is required to perform file templating operations.");
           return;
       }
       
       boolean skipRedirect = false;
       
       final TractionUrl url = context.getUrl().copy();
       
       try
       {
           final PropStore templateOperationStore = getTemplateOperationStore();
           
           boolean clearCaches = false;
           
           if (ACTION_SAVE.equals(requestedAction))
           {
               clearCaches = doSave(templateOperationStore, url);
           }
           else if (ACTION_DELETE.equals(requestedAction))
           {
               if (!doDelete(templateOperationStore, url))
                   throw new MessageException("Unable to delete the instance.");
               clearCaches = true;
           }
           else if (ACTION_COPY.equals(requestedAction))
           {
               skipRedirect = doCopy(url);
           }
           
           if (clearCaches)
               clearCaches();
       }
       catch (IOException e)
       {
           throw new TractionRuntimeException(e);
       }
       
       //We still have to redirect anyway to remove the action param so that it's possible to do the action again.
       if (!skipRedirect && SimpleProperties.loadBoolean(getConfiguration(), PROP_REDIRECT_AFTER_SAVE, true))
       {
           try
           {
               completeViewWithRedirect(url);
           }
           catch (IOException e)
           {
               Debug.logWarning(e, "Unable to complete view with redirect");
           }
       }
       else
       {
           context.setUrl(url);
       }
   }
    
    /**
     * @return a boolean determining whether generated files require their display names to be unique
     * when they are saved. By default, looks at the attribute "require_unique_display_name" in the base template config (if not null).
     */
    protected boolean requireUniqueDisplayName()
    {
        if (template != null && !SimpleProperties.loadBoolean(template.getConfiguration(), "require_unique_display_name", true))
            return false;
        return true;
    }
    
    protected boolean doSave(final PropStore templateOperationStore, final TractionUrl url) throws IOException
    {
        if (templateOperationStore == null)
        {
            //Hmm, we apparently don't have permission to edit the file but we tried to save anyway.
            throw new MessageException("Cannot make changes to an uneditable instance.");
        }
        
        String dispname = SimpleProperties.loadString(url, PARAM_DISPNAME);
        if (dispname == null)
        {
            if (requireUniqueDisplayName())
                throw new IllegalStateException("Can't save a copy of a template without specifying a display name.");
            dispname = "";
        }
        
        final boolean manager = hasManagementPermission();
        
        final ConfiguredElement existingElement;
        if (requireUniqueDisplayName()) //When display name is not unique, every file has unique name as well.
        {
            ConfiguredElement matchingname = null;
            for (final ConfiguredElement file : files)
            {
                //And the user is allowed to overwrite it because it is not shared
                if (dispname.equals(file.getDisplayName()) && (
                        !fileOwnershipSupported ||
                        SimpleProperties.loadBoolean(file.getConfiguration(), "ftf_shared", true) == saveFileAsShared
                    ))
                {
                    if (file.isEditable())
                    {
                        matchingname = file;
                    }
                    //We can't edit the file, so it's a failure.
                    else
                    {
                        throw new MessageException("Cannot save over an uneditable instance.");
                    }
                }
            }
            existingElement = matchingname;
        }
        else
        {
            //A template is never saved over: a new generated file is created instead.
            if (isTemplate)
                existingElement = null;
            else
                existingElement = result;
        }
        
        final File generatedFile;
        if (existingElement != null)
        {
            if (fileOwnershipSupported)
            {
                final File existingconfigfile;
                final Configuration config = existingElement.getConfiguration();
                if (SimpleProperties.loadInt(config, "ftf_ownerid", -1) == context.getUser().getId() || manager)
                {
                    existingconfigfile = Engine.config.findFile(existingElement.getPath());
                    if (existingconfigfile != null)
                    {
                        generatedFile = existingconfigfile;
                    }
                    else
                    {
                        generatedFile = template.getElementFile(existingElement.getName());
                    }
                }
                else
                {
                    //Not the owner: save a separate, unshared file instead.
                    saveFileAsShared = false;
                    generatedFile = template.getNextGeneratedFile();
                }
            }
            else
            {
                //Get the corresponding file.
                generatedFile = template.getElementFile(existingElement.getName());
            }
        }
        else
        {
            generatedFile = template.getNextGeneratedFile();
        }
        
        if (fileOwnershipSupported)
        {
            SimpleProperties.saveInt(templateOperationStore, "ftf_ownerid", context.getUser().getId());
            SimpleProperties.saveBoolean(templateOperationStore, "ftf_shared", saveFileAsShared);
        }
        
        
        SimpleProperties.saveString(templateOperationStore, "display_name", dispname);
        template.save(context, generatedFile, templateOperationStore, saveLocalStore);
        
        //Set the save location to the saved file.
        savedConfigurationName = JavaFileUtil.stripExtension(generatedFile.getName());
        
        url.setParameter(PARAM_NAME, savedConfigurationName);

        return true;
    }
    
    /**
     * @return the path of the next generated file
     */
    protected String getNextOutputPath()
    {
        return template.getNextGeneratedFilePath();
    }
    
    protected boolean doDelete(final PropStore templateOperationStore, final TractionUrl url)
    {
        final DeletePermissionStatus deletePermissionStatus = getDeletePermissionStatus(templateOperationStore);
        final File file = Engine.config.getMappedSystemFile(filePath);
        if (deletePermissionStatus.isAllowed())
        {
            final JavaFileUtil.DeleteRequestStatus status = JavaFileUtil.deleteOrDeleteOnExit(file);
            if (status.failed())
            {
                Debug.logWarning("Failed to delete templated file stored at " + file + ": " + status);
                return false;
            }
            Debug.logInfo("Deleted templated file at " + file + ".");
            url.removeParameter(PARAM_NAME);
            return true;
        }
        else
        {
            Debug.logWarning(Debug.file, SecurityExceptionUtil.operationNotPermittedException(context.getUser()),
                    "The requesting user is not allowed to delete the templated file " + file + " ("+deletePermissionStatus+")");
            return false;
        }
    }

    protected DeletePermissionStatus getDeletePermissionStatus(final PropStore templateOperationStore)
    {
        if (isTemplate)
            return DeletePermissionStatus.DENIED_TEMPLATE;

        if (templateOperationStore == null)
            return DeletePermissionStatus.DENIED_OTHER;
        
        if (fileOwnershipSupported)
        {
            if (fileIsShared) 
            {
                if (!hasManagementPermission())
                {
                    return DeletePermissionStatus.DENIED_SHARED_NO_MANAGEMENT_PERMISSION;
                }
            } 
            else if (context.getUser().getId() != ownerId)
            {
                return DeletePermissionStatus.DENIED_NOT_OWNER;
            }
        }
        
        return DeletePermissionStatus.ALLOWED;
    }
    
    protected boolean doCopy(final TractionUrl url)
    {
        final String source = SimpleProperties.loadString(context.getUrl(), "source", null);
        if (source == null)
        {
            return false;
        }
        
        final TractionLocale copyLocale = ConfigurationManager.getI18nFactory().getLocale(SimpleProperties.loadString(context.getUrl(), "copy_locale", null), false);
        TractionLocale saveLocale = null;
        if (copyLocale != null)
        {
            saveLocale = ThreadLocalData.getLocale();
            ThreadLocalData.setLocale(copyLocale);
        }
        
        try
        {
            final C sourceElement = getCopyElement(source);
            if (sourceElement == null)
                throw new GenericNotFoundMessageException("Could not find the source " + source + " to copy from.");
            result = sourceElement;
            
            //Copy settings. They should get saved when they are a non-empty map.
            final Map<String, String> map = new HashMap<>(result.getSettingValues());
            //Give the copy a unique display name.
            display_name = getCopyDisplayName();
            map.put("display_name", display_name);
            setMap(map);
            
            final HashMap<String, String> copiedData = new HashMap<>();
            
            {
                //Get contents from copied file.
                final GetProperty vals = getResultSettingValuesConfiguration();
                //Remove property names we don't want to copy (e.g., "__template" in particular).
                vals.copyTo(copiedData, getSkipCopyPropertyNames());
            }
            
            //Make copied data from the result override the defaults.
            PropStore useStore = MapPropertyStore.createInstance("Copied Properties", copiedData);
            //Add defaults and save. For most resources, we will ONLY use the copied data as the new underlying map.
            useStore = useStore.withDefaults(getDefaultPropertyStore());
            setStore(useStore);
            
            //Mark it as dirty.
            url.setParameter("isDirty", "true");
            
            copied = true;
        }
        finally
        {
            if (saveLocale != null)
                ThreadLocalData.setLocale(saveLocale);
        }
        
        //We handled this manually already, so return true.  
        return true;
    }
    
    private final Configuration getResultSettingValuesConfiguration()
    {
        return new Configuration_(result.getName(), getMap(), result.getConfiguration().getPath());
    }
    
    /**
     * Returns the default properties used when creating a new generated file, taken from
     * the "default" namespace of the template's configuration.
     * 
     * @return the default properties for a new generated file.
     */
    protected GetProperty getDefaultPropertyStore()
    {
        return template.getConfiguration().getNamespace("default");
    }
    
    /**
     * By default, looks up the {@link ConfiguredElement} with the given name in the generated file
     * and template directories. Override to change this behavior (e.g., to query a currently unselectable element)
     * 
     * @param source the identifier of the element to fetch
     * @return the element to copy from, or null if none was found
     */
    protected C getCopyElement(final String source)
    {
        return factory.getFile(
                generatedFileDirectoryPath, source, extension, 
                templateDirectoryPath, 
                getElementSuperType(), getElementDefaultType()
            );
    }
    
    protected String getCopyDisplayName()
    {
        return i18n.core("templateedit_copy_display_name", new String[] { result.getDisplayName() });
    }
    
    private final void clearCaches()
    {
        final Set<CacheType> caches = getCachesToClearOnSaveOrDelete();
        if (!CollectionsUtil.isNullOrEmpty(caches))
        {
            ServerAdmin.clearCaches(caches);
        }
    }
    
    /**
     * @return the caches to clear after a successful save or a successful delete. 
     * By default, looks in the container's {@link Configuration} at property,
     * {@link #PROP_CLEARCACHES_AFTER_SAVE}. Values are cache names listed as comma delimited string.
     * Empty string means no caches.
     */
    protected Set<CacheType> getCachesToClearOnSaveOrDelete()
    {
        final String cachenames = SimpleProperties.loadString(getConfiguration(), PROP_CLEARCACHES_AFTER_SAVE, "");
        return CacheType.cacheNamesToTypes(cachenames);
    }
    
    protected void completeViewWithRedirect(final TractionUrl url) throws IOException
    {
        final TractionResponse res = context.getResponse();
        
        //Add hidden variables
        for (final String hidden : SimpleProperties.loadSet(context.getViewAssembly().getConfiguration(), "hidden"))
        {
            url.keepParameter(hidden);
        }
        
        res.sendRedirect(url.toString());
        
        //Complete the view
        throw new ViewCompleteException();
    }
    
    protected PropStore getTemplateOperationStore()
    {
        return getStore().withDefaults(getSettingType().getDefaultValues());
    }
    
    /**
     * Override to customize the requirments for a valid file owner
     * by default, the owner is the current user
     * 
     * @return the owner required
     */
    protected User getRequiredOwner()
    {
        return context.getUser();
    }
    
    protected final String getTemplateDirectoryPath()
    {
        return Objects.toString(templateDirectoryPath, generatedFileDirectoryPath);
    }
    
    protected String getGeneratedFileDirectoryPath()
    {
        return generatedFileDirectoryPath;
    }
    
    protected abstract Class<C> getElementSuperType();
    
    protected abstract Class<? extends C> getElementDefaultType();
    
    /**
     * Override to filter further which templates and files appear in the list of choices 
     * during the editing process (such as when copying)
     * @param element the element under consideration for inclusion
     * @return <code>true</code> if the element should be included
     */
    protected boolean includeOptionForElement(C element)
    {
        if (selectableTypes == null)
            return true;
        
        return selectableTypes.stream()
                .anyMatch(type -> type.isInstance(element));
    }
    
    @Override
    protected final SettingProvider createSettingProvider()
    {
        SettingProvider candidate = SimpleProperties.loadInstance(config, "settingprovider", SettingProvider.class, null);
        if (candidate == null && template != null)
        {
            candidate = SimpleProperties.loadInstance(template.getConfiguration(), "settingprovider", SettingProvider.class, null);
        }
        if (candidate == null)
        {
            return createTemplateSettingProvider(template);
        }
        else
        {
            return candidate;
        }
    }
}
