package tsi.config;

import com.bralatix.sdk.Configurable;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.file.FileType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.Server_;
import tsi.sdk.props.MasterPropStore;
import tsi.util.ThreadLocalData_;

/**
 * Utility methods for plug-ins, their root directories and loading configured elements.
 */
public class ConfigurationUtils {

    /**
     * Assigned only by setServerRoot; every path built from it here resolves against a null parent
     * until that has run.
     */
    private static File SERVER_ROOT = null;

    /**
     * Immutable wrapper class for plugin configurations and their roots. It is held in a volatile static
     * member so that the two lists are always replaced together and stay consistent.
     */
    private static final class PluginsData {
        /**
         * Every configured plug-in in the order given to setPlugins, enabled or not; readers take
         * one snapshot of pluginsData and iterate it.
         */
        public final List<PluginConfig> plugins;
        /**
         * Roots of the enabled plug-ins only, in the same relative order as plugins.
         */
        public final List<File> pluginRoots;

        /**
         * only constructible from here.
         */
        private PluginsData(List<PluginConfig> plugins, List<File> pluginRoots) {
            // The lists are stored as passed, not copied, so the caller of setPlugins must not
            // change its list afterwards.
            this.plugins = plugins;
            this.pluginRoots = pluginRoots;
        }
    }

    /**
     * These are the volatile static members containing the current set of plugins and their locations.
     */
    private static volatile PluginsData pluginsData = new PluginsData(new ArrayList<PluginConfig>(0), new ArrayList<File>(0));

    /**
     * The extensions on properties files
     */
    public static final String PROPERTIES_EXT = ".properties";

    /**
     * Template files count as properties files too, see isPropertiesFile.
     */
    public static final String TEMPLATE_EXT = ".template";

    /**
     * Also pushes the root into the engine configuration so both agree; call before any of the
     * path lookups below.
     */
    public static void setServerRoot(File serverRoot) {
        SERVER_ROOT = serverRoot;
        Engine.config.setRoot(serverRoot);
    }

    /**
     * Set a list of plugins that have been loaded from the file system.
     *
     * @param plugins the plug-ins, must not be null
     */
    public static void setPlugins(List<PluginConfig> plugins) {
        // The whole list is logged, disabled plug-ins included, so the log shows what was found as
        // well as what is active.
        Debug.log.println("Plug-ins Loaded:");
        List<File> pluginRoots = new ArrayList<>();
        for (PluginConfig plugin : plugins) {
            boolean enabled = plugin.isEnabled();
            if (enabled) {
                // Only enabled plug-ins contribute a root, so disabled ones are never searched by
                // listFilesSearchPlugins.
                pluginRoots.add(plugin.getRoot());
            }
            Plugin sdkPlugin = plugin.getPlugin();
            Debug.log.println(" - " + sdkPlugin.getName() + " (" + sdkPlugin.getVersion() + ")" + (enabled ? "" : " (disabled)"));
        }

        // now that  pluginRoots is built build the final data instance.
        pluginsData = new PluginsData(plugins, pluginRoots);
        // The engine is updated only after the new snapshot is published, and the event is posted
        // last so listeners see both.
        Engine.config.setPlugins(plugins);

        // post the event via the eventbus that the plugins have changed
        ServerAdmin.events.post(new PluginsSetEvent());
    }

    /**
     * Marker event with no data; listeners re-read the getters. The private constructor keeps it
     * posted only from setPlugins.
     */
    public static final class PluginsSetEvent {
        private PluginsSetEvent() { }
    }

    /**
     * Returns the SDK plugins of all configured plug-ins.
     */
    public static List<Plugin> getPlugins() {
        // Includes disabled plug-ins, unlike getPluginRoots.
        List<Plugin> ret = new ArrayList<Plugin>();
        for (PluginConfig cur : pluginsData.plugins) {
            ret.add(cur.getPlugin());
        }
        return ret;
    }

    public static List<PluginConfig> getPluginConfigs() {
        // A copy, so callers can change the result without touching the shared snapshot.
        return new ArrayList<>(pluginsData.plugins);
    }

    /**
     * Returns the plugin roots
     *
     * @return the list of roots
     */
    public static List<File> getPluginRoots() {
        // A copy of the enabled roots; changing it does not affect later lookups.
        return new ArrayList<File>(pluginsData.pluginRoots);
    }

    /**
     * Looks up the PluginConfig for the given plugin by its unique id.
     *
     * @param plugin the plugin to match
     * @return the PluginConfig or null
     */
    public static PluginConfig getPluginConfig(Plugin plugin) {
        // Throws NullPointerException when plugin is null.
        return getPluginConfig(plugin.getUniqueId());
    }

    /**
     * Looks up a PluginConfig first by unique id, then by name.
     *
     * @param uniqueId the unique id to match
     * @return the PluginConfig or null
     */
    public static PluginConfig getPluginConfig(String uniqueId) {
        // A null id matches nothing rather than matching a plug-in whose id or name is null.
        if (uniqueId == null) {
            return null;
        }
        List<PluginConfig> plugins = pluginsData.plugins;

        // Ids are searched over every plug-in before any name, so an id always wins over a name
        // that happens to equal it.
        for (PluginConfig plugin: plugins) {
            if (uniqueId.equals(plugin.getUniqueId())) {
                return plugin;
            }
        }
        // Name fallback: the first plug-in in list order whose name equals the argument, enabled
        // or not.
        for (PluginConfig plugin: plugins) {
            if (uniqueId.equals(plugin.getName())) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Null when neither an id nor a name matches.
     */
    public static Plugin getPlugin(String uniqueId) {
        PluginConfig config = getPluginConfig(uniqueId);
        return config != null ? config.getPlugin() : null;
    }

    /**
     * Fills the provided list with sdl files in the plugins, the src dir, the server root and
     * the extensions dir, and notes their plugin origin (null for non-plugin files).
     */
    public static void getSdlFiles(String sdlfpath, List<File> files, List<Plugin> pluginSources) {
        // first check plugins in order from the last one down to 0
        List<PluginConfig> plugins = pluginsData.plugins;

        // Walking backwards puts later plug-ins first: with plug-ins A, B, C the files come out C,
        // B, A, then the server locations.
        int sz = plugins.size();
        for (int i = sz-1; i>=0; i--) {
            PluginConfig plugin = plugins.get(i);
            if (plugin.isEnabled()) {
                File f = new File( plugin.getRoot(), sdlfpath );
                if (f.exists()) {
                    files.add(f);
                    // files and pluginSources grow in step, so index i of one describes index i of
                    // the other; callers must pass lists of equal length.
                    pluginSources.add(plugin.getPlugin());
                }
            }
        }
        // Server locations follow the plug-ins in a fixed order: src, then the root itself, then
        // extensions; each is tagged with null.
        File src = new File(SERVER_ROOT, "src" +File.separator + sdlfpath);

        if (src.exists()) {
            files.add(src);
            pluginSources.add(null);
        }
        File local = new File(SERVER_ROOT,sdlfpath);
        if (local.exists()) {
            files.add(local);
            pluginSources.add(null);
        }
        File ext = new File(SERVER_ROOT, "extensions" + File.separator + sdlfpath);
        if(ext.exists()) {
            files.add(ext);
            pluginSources.add(null);
        }
    }

    /**
     * Scans all plugins and then the server for the given sub path
     * and returns their combined lists as a Set<String> containing the
     * filename ONLY with no path.
     */
    public final static Set<String> listFilesSearchPlugins(String path) {
        return listFilesSearchPlugins(path, null);
    }

    /**
     * Scans all plugins and then the server for the given sub path
     * and returns their combined lists as a Set<String> containing the
     * filename ONLY with no path.
     *
     * @param path path to search in each root directory
     * @param filter an optional filter to pre-filter
     * @return a set of file names if any
     */
    public final static Set<String> listFilesSearchPlugins(String path, FileFilter filter) {
        // A set, so a name found under several roots appears once and the result has no order.
        Set<String> ret = new HashSet<String>();
        List<File> pluginRoots = pluginsData.pluginRoots;
        for (File root : pluginRoots) {
            listFiles(new File(root,path), filter, ret);
        }
        // The server directory comes from the engine's mapped system file, not from SERVER_ROOT
        // directly.
        listFiles(Engine.config.getMappedSystemFile(path), filter, ret);
        return ret;
    }

    /**
     * Adds all the names of files in the specified directory that pass the filter to
     * the passed collection.
     */
    private static final void listFiles(File dir, FileFilter filter, Collection<String> files) {
        // Only plain files are listed; subdirectories are skipped and not searched.
        File[] forDir = getFileChildren(dir);
        if (forDir == null) {
            return; // directory does not exist or could not be read
        }

        for (File file : forDir) {
            // A null filter accepts every file.
            if (filter == null || filter.accept(file)) {
                files.add(file.getName());
            }
        }
    }

    /**
     * This method returns the Configuration instances found in the collection that have been
     * detected as selectable. This method is useful when there's a combination of selectable
     * and non-selectable plugins in the system and when only the selectable plugins are
     * desired.
     *
     * @param all a collection of all configuration elements
     * @return A List of the configuration elements that should be selectable in the user interface
     */
    public static final <C extends ConfiguredElement> List<C> getSelectable(Collection<C> all) {
        // Order of the input is kept; an empty input gives an empty list.
        List<C> ret = new ArrayList<C>();
        for (C cur : all) {
            if (cur.isSelectable()) {
                ret.add(cur);
            }
        }
        return ret;
    }

    /**
     * @return true if the specified extension is recognized as a Traction properties file extension, such as
     *         {@link #PROPERTIES_EXT} or
     *         {@link #TEMPLATE_EXT}.
     */
    public static final boolean isPropertiesFile(String extension) {
        // Comparison is exact and case-sensitive and includes the leading dot, so "properties" or
        // ".PROPERTIES" do not match.
        return (PROPERTIES_EXT.equals(extension) || TEMPLATE_EXT.equals(extension));
    }


    /**
     * Uses reflection to create an object from the given class.
     * Unlike normal reflection, this handles exceptions by simply
     * throwing runtime exceptions.
     *
     * @param <C> the type of the object that will be created
     * @param cls the class to instantiate
     * @return a new instance of the given class
     * @throws ConfigurationException if an error occurs
     */
    public static final <C> C createInstance(Class<C> cls) {
        try {
            // Needs a public no-argument constructor; any failure, including one thrown by that
            // constructor, comes out as ConfigurationException.
            return cls.getConstructor().newInstance();
        } catch(Exception e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * The instance is built before the type check, so a constructor of the wrong class still runs.
     */
    public static final <C> C createTypedInstance(Class<?> cls, Class<C> type) throws ConfigurationException {
        try {
            // Reached when cls is not a subtype of type, so that case is reported the same way as
            // a construction failure.
            return type.cast(createInstance(cls));
        } catch (ClassCastException e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Creates an element of the given class and validates it against a {@link Configuration} built
     * from the given properties. Errors are reported on the error stream so the file can be repaired
     * if need be.
     *
     * @param <C> the element type that will be created
     * @param props the properties that should define the configuration
     * @param errorStream this stream where error should be sent, may be null
     * @param filename the file name for the file where the configuration information is loaded from
     * @param cls defines the type of object that should be created from these properties, it must have a
     *  no-arg constructor
     * @param type the element type
     * @return null if there was an error, otherwise the created object
     */
    public static final <C extends ConfiguredElement> C loadAndCreate(Properties props, PrintWriter errorStream, String filename, Class<? extends C> cls, Class<C> type) {
        // Stays null on any failure; callers test for null rather than catching.
        C ret = null;

        try
        {
            C test = createTypedInstance(cls, type);
            // testConfiguration returns true on error, hence the negation.
            boolean wasError = testConfiguration(test, props, filename, errorStream);
            if(!wasError) {
                ret = test;
            }
        }
        catch(RuntimeException e) {
            // Runtime failures always reach System.err; the error stream gets them only when one
            // was given.
            e.printStackTrace(System.err);
            if(errorStream != null) {
                errorStream.println("* " + e);
                errorStream.println("Above error(s) while reading " + filename);
            }
        }

        return ret;
    }


    /**
     * Copy an existing element by creating a copy and setting the Configuration
     *
     * @param existing the existing element
     * @param defclass the default class to check for
     * @param type the type
     * @param classProperty the class property
     * @return the new set instance or null if there was an error
     */
    public static final <C extends ConfiguredElement> C copy(C existing, String defclass, Class<C> type, String classProperty)
    {
        // The class name is read from the existing configuration, falling back to defclass when
        // the property is absent.
        String classname = SimpleProperties.loadString(existing.getConfiguration(), classProperty, defclass);

        // No class name and no default means nothing to copy.
        if(classname == null) {
            return null;
        }

        try {
            // asSubclass throws ClassCastException, which is not caught here, when the named class
            // is not a C.
            Class<? extends C> cls = Class.forName(classname).asSubclass(type);
            C ret = createTypedInstance(cls, type);

            // The copy shares the same Configuration object as the original rather than a new one.
            if(setConfiguration(ret, existing.getConfiguration(), Debug.err)) {
                return ret;
            }
        }
        catch(ClassNotFoundException | ConfigurationException e) {
            // Errors are logged and null is returned, so a failed copy never throws these two
            // exceptions.
            Debug.logError(e, "Failed to copy " + existing);
        }

        return null;
    }


    /**
     * Returns true if test == null or test fails its configuration validation.
     * If this test fails and errorStream != null, a helpful error message is output on errorStream.
     */
    public static final <C extends Configurable> boolean testConfiguration(C test, Properties props, String filename, PrintWriter errorStream) {
        // Instantiate the properties to test
        String configName = JavaFileUtil.stripExtension(JavaFileUtil.stripPath(filename));

        // Check to make sure that the object isn't null, or if it isn't that it passes a validation test
        boolean wasError = test == null || test.validateConfiguration(new Configuration_(configName, props), errorStream);

        // If there was an error and the recipient may want to know about it as documented by its presence
        if (wasError && errorStream != null) {
            // Written only once validation has failed, after any messages the element itself wrote
            // to the stream.
            errorStream.println("Above error(s) while reading " + filename);
        }

        // true means error; a null test also counts as an error, so the result is never false for
        // a missing element.
        return wasError;
    }

    /**
     * Sets the configuration on the element and checks that the element kept it.
     */
    private static final boolean setConfiguration(ConfiguredElement element, Configuration config, PrintWriter errorStream) {
        // An element may refuse or drop the configuration; reading it back is the only check that
        // it was kept.
        element.setConfiguration(config);

        if(element.getConfiguration() == null) {
            if(errorStream != null) {
                errorStream.println("The configuration was not present on the " + element.getClass() + " element after setConfiguration was invoked with " + config + ".");
            }
            // false signals failure to the caller; a message is written only when a stream was
            // given.
            return false;
        }
        return true;
    }


    /**
     * Creates a configured element from the given properties and gives it a {@link VirtualConfiguration}
     * built from the config properties and the template settings.
     *
     * @param <C> the type of configured element to create
     * @param virtualFileName the virtual file name
     * @param configProps the config properties from a properties file
     * @param templateSettingProps the settings for the config properties, provided separately so that they will not get munged
     *  into the configuration properties and produce undesired configuration
     * @param c the type {@link Class} of the configured element to create
     * @return the created, configured virtual object, or {@code null} if no object was created
     */
    public static final <C extends ConfiguredElement> C createVirtualTemplatedConfiguredElement(
            String virtualFileName, Properties configProps, Map<String, String> templateSettingProps, Class<C> c) {
        // Validation runs on the raw properties and reports to the setup log, before the virtual
        // configuration is attached.
        C virtualTemplate = ConfigurationUtils.loadAndCreate(configProps, Debug.setup, virtualFileName, c, c);
        if (virtualTemplate != null) {
            // Properties may hold non-String keys or values; they are converted with toString so
            // the map is all strings.
            Map<String, String> configPropsMap = new HashMap<>();
            for (Map.Entry<Object, Object> e : configProps.entrySet()) {
                Object k = e.getKey();
                Object v = e.getValue();
                configPropsMap.put(k == null ? null : k.toString(), v == null ? null : v.toString());
            }
            // The element validated above is then given a virtual configuration in place of the
            // plain one.
            virtualTemplate.setConfiguration(new VirtualConfiguration(
                    virtualFileName, "config/project/templates", configPropsMap, templateSettingProps));
        }
        return virtualTemplate;
    }


    /**
     * Gets the directories in the given directory of the server root and of all
     * enabled plug-ins.
     *
     * @param dir the directory in question
     * @return the child directories
     */
    public static final ConfigDir[] getDirectories(ConfigDir dir) {
        // Throws NullPointerException when dir is null.
        return getDirectories(dir.path);
    }

    public static final ConfigDir[] getDirectories(String pathbase) {

        // The server directory is read first, then each enabled plug-in in list order.
        File dir = new File(SERVER_ROOT, pathbase);
        // A set, so a directory name that exists in several roots collapses to one entry, assuming
        // ConfigDir defines equality on its name and path; the array order is not defined.
        Set<ConfigDir> ret = new HashSet<ConfigDir>();

        getDirectories_(dir, pathbase, ret);

        // add in the plug-ins second.
        List<? extends PluginFolder> plugins = pluginsData.plugins;
        // Disabled plug-ins are skipped here as in the other searches.
        for (PluginFolder plugin: plugins) {

            if (plugin.isEnabled()) {
                File f = new File(plugin.getRoot(), pathbase);
                getDirectories_(f, pathbase, ret);
            }
        }

        //convert it to an array
        return ret.toArray(new ConfigDir[ret.size()]);
    }


    /**
     * Adds the child directories of the given root to the collection, with paths relative to
     * the server root separated by the File.separator.
     *
     * @param root the root directory to search
     * @param pathbase the relative path from the server root to the dir in question
     * @param dirs the collection to fill
     */
    private static final void getDirectories_(File root, String pathbase,
            Collection<ConfigDir> dirs) {

        //get the list of sub directories
        File[] list = getDirectoryChildren(root);
        // listFiles returns null when the directory is missing or unreadable; this root then adds
        // nothing.
        if (list == null) {
            return;
        }

        // process each component
        for(File dir: list) {

            String name = dir.getName();
            // The path is relative, for example pathbase "config" and child "x" give "config" +
            // separator + "x", whichever root it was found under.
            dirs.add(new ConfigDir(name, pathbase + File.separator + name));
        }
    }

    /**
     * Finds all files with the given extension contained in the specified directory. Only
     * files that are immediate children of the given directory are returned. Child directories
     * are not searched.
     *
     * @param dir the directory to searched for files
     * @param ext the file extension of the files to find
     * @return an array of files that were found
     */
    public static final File[] getFileChildren(File dir, String ext) {
        // null when dir does not exist or cannot be read, per File.listFiles.
        return dir.listFiles(JavaFileUtil.getFileFilterByExtension(ext));
    }

    /**
     * Return the files in the directory that we want to load.
     */
    public static final File[] getFileChildren(File directory) {
        // Can return null like File.listFiles; callers must check.
        return directory.listFiles(FileType.FILE.asFileFilter());
    }

    public static final File[] getDirectoryChildren(File directory) {
        // Can return null like File.listFiles; callers must check.
        return directory.listFiles(FileType.DIRECTORY.asFileFilter());
    }

    /**
     * Loads properties into a cumulative {@link Configuration} instance, where the properties are
     * accumulated from the given path under the {@link ConfigurationSearchScope#ROOT_ONLY} scope.
     *
     * @param filePath the path of the properties
     * @param errorStream the error stream
     * @return the cumulative configuration
     */
    public static final Configuration loadCumulativeConfiguration(String filePath, PrintWriter errorStream) {
        // The name is the file name without directory or extension, so a path ending in
        // "/a/b.properties" gives "b".
        return new Configuration_(JavaFileUtil.stripExtension(JavaFileUtil.stripPath(filePath)), Engine.config.loadCumulativeProperties(
                filePath, ConfigurationSearchScope.ROOT_ONLY), filePath);
    }

    /**
     * Given the String storeType returns the mapped data store or null if an invalid String.
     *
     * @param storeType the type of data store to be returned; it is trimmed
     * @param projectProvider for {@code storeType "project"}, supplies the project whose settings are
     *  returned. If it is null, the settings of project 0 are returned when there is no bootstrap
     *  configuration, otherwise the default project settings. If it supplies null, the default
     *  journal project settings are returned when there is no bootstrap configuration, otherwise the
     *  default project settings.
     * @param userProvider for {@code storeType "user"}, supplies the user whose cookie properties are
     *  returned. If it is null or supplies null, the super user's cookie properties are returned when
     *  there is no bootstrap configuration, otherwise the default user settings.
     * @return a GetProperty related to the specified
     *                  data store type
     */
    public static final GetProperty getRequestedObjectProperties(String storeType,
            Supplier<? extends Project> projectProvider, Supplier<? extends User> userProvider) {
        GetProperty ret;

        // Null and surrounding whitespace are trimmed to empty, which falls to default and yields
        // null.
        switch (StringUtils.trimToEmpty(storeType)) {
        case "server":  ret = Server_.getInstance().getSettings();
            break;
        // "db" is an alias for "journal".
        case "db": // fall through
        case "journal":  ret = ServerAdmin.getJournalInfo().getJournalProperties();
            break;
        case "project":  {
            if (projectProvider == null) {
                // Without a bootstrap configuration the live project 0 supplies the settings; with
                // one, the master defaults are used instead.
                if(BootstrapConfiguration.getInstanceIfReady() == null) { // don't have a global config
                    ret = Engine.atoms.getProject(0).getSettings();
                } else { // we have a global config but no project
                    ret = MasterPropStore.defaultProperties().getDefaultSettingValues("project");
                }
            } else {
                // The cast needs the supplied project to be a Project_; any other Project throws
                // ClassCastException.
                Project_ project = (Project_)projectProvider.get();
                if (project != null) {
                    ret = project.getSettings();
                } else {
                    // no project, so we return the defaults.
                    if(BootstrapConfiguration.getInstanceIfReady() == null) {
                        ret = ServerAdmin.getJournalInfo().getJournalProperties().getDefaultProjectSettings();
                    } else {
                        ret = MasterPropStore.defaultProperties().getDefaultSettingValues("project");
                    }
                }
            }
        } break;
        case "projectdefaults":  ret = ServerAdmin.getJournalInfo().getJournalProperties().getDefaultProjectSettings();
            break;
        case "user":  {
            if (userProvider == null) {
                if(BootstrapConfiguration.getInstanceIfReady() == null) { // don't have a global config
                    ret = Engine.atoms.getSuperUser().getUserDataInterpreter().getCookieProperties(null).getProperties();
                } else { // we have a global config but no user
                    ret = MasterPropStore.defaultProperties().getDefaultSettingValues("user");
                }
            } else {
                // The cast needs the supplied user to be a User_; any other User throws
                // ClassCastException.
                User_ user = (User_)userProvider.get();
                if (user != null) {
                    ret = user.getUserDataInterpreter().getCookieProperties(null).getProperties();
                } else {
                    // no user, so we return the defaults.
                    if(BootstrapConfiguration.getInstanceIfReady() == null) {
                        ret = Engine.atoms.getSuperUser().getUserDataInterpreter().getCookieProperties(null).getProperties();
                    } else {
                        ret = MasterPropStore.defaultProperties().getDefaultSettingValues("user");
                    }
                }
            }
        } break;
        case "userdefaults":  ret = MasterPropStore.getDefaultUserDataInterpreter().getCookieProperties(null).getProperties();
            break;
        case "cookiedefaults":  ret = ServerAdmin.getJournalInfo().getJournalProperties().getCookieDefaults();
            break;
        // Needs a request bound to the current thread.
        case "cookie":  ret = ThreadLocalData_.getRequest().getCookiesAsGetProperty();
            break;

        // Unknown types return null directly; every case above assigns ret before break.
        default:  return null;
        }

        return ret;
    }

    /**
     * Must list the same names as getRequestedObjectProperties so that validation and lookup
     * agree.
     */
    public static final boolean isValidObjectPropertiesStoreType(String storeType) {
        switch (StringUtils.trimToEmpty(storeType)) {
        case "server":
        case "db":
        case "journal":
        case "project":
        case "projectdefaults":
        case "user":
        case "userdefaults":
        case "cookiedefaults":
        case "cookie":  return true;

        default:  return false;
        }
    }
}
