package tsi.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.config.PluginFactory;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.CompressionUtil;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.sdk.UserContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.CLicenseInfo;
import tsi.admin.CachedLicenseExpirationEvent;
import tsi.admin.ServerAdmin;

/**
 * Factory that installs, discovers, orders and maps plugins during construction, and keeps the
 * lists of plugins that the current license does not cover.
 */
final public class PluginFactory_ extends AbstractConfiguredElementFactory implements PluginFactory {

    private final static String PLUGIN_CONFIGURATION_FILE_NAME = "plugin.properties";

    public final static String PLUGINS_DIR = "plugins";

    public final static String PENDING_SUBDIR = "pending";
    public final static String INSTALLED_SUBDIR = "installed";

    /**
     * Prefers the factory held by the bootstrap configuration once it is ready, and otherwise
     * falls back to the one the ConfigurationManager holds.
     */
    private static final PluginFactory_ getCurrentPluginFactory() {
        BootstrapConfiguration_ bootstrapConfiguration = (BootstrapConfiguration_) BootstrapConfiguration
                .getInstanceIfReady();
        if (bootstrapConfiguration == null) {
            return ConfigurationManager.getPluginFactory();
        } else {
            return (PluginFactory_) bootstrapConfiguration.getPluginFactory();
        }
    }

    public static final PluginFactory_ createDefaultInstance() {

        return createInstance("config");

    }

    public static final PluginFactory_ createInstance(String configDirectoryPath) {

        return new PluginFactory_(configDirectoryPath);

    }

    /**
     * Only a top-level directory named "db" inside a plugin root is left out of the file map; a
     * "db" directory deeper in the tree is still mapped.
     */
    private final static boolean isUnmappedPath(String path) {
        if ("db".equals(path)) {
            return true;
        }
        return false;
    }

    public static final void initCachedLicenseExpirationListener() {

        Engine.events.register(CACHED_LICENSE_EXPIRATION_EVENT_HANDLER);

    }

    private static final String getPluginDisplayForListMessageHtml(Plugin p) {

        return HtmlUtil.getLiteralText(getPluginDisplay(p));

    }

    public static final String getPluginDisplay(Plugin p) {

        return p.getDisplayName() + " (" + p.getName() + ")";

    }

    public static final File getPluginConfigurationFile(File pluginRoot) {

        return new File(pluginRoot, PLUGIN_CONFIGURATION_FILE_NAME);

    }

    private final static File getSettingsPluginsPending() {
        return Engine.config.getMappedSystemFile("settings/plugins/pending");
    }

    private final static File getSettingsPluginsInstalled() {
        return Engine.config.getMappedSystemFile("settings/plugins/installed");
    }

    /**
     * Depth-first search that returns the first directory, the base itself included, that holds
     * plugin.properties or a config directory. It returns null when none is found. When siblings
     * both qualify, the winner depends on the order the directory listing gives.
     */
    static final File getPluginRoot(File base) {

        // is it a plugin?
        if (isPluginRoot(base)) {
            return base;
        }

        File[] dirs = ConfigurationUtils.getDirectoryChildren(base);

        // recurse down until a plugin root is found
        if (dirs != null) {
            for (File dir : dirs) {
                File root = getPluginRoot(dir);
                if (root != null) {
                    return root;
                }
            }
        }

        return null;
    }

    /**
     * A directory counts as a plugin root when it has plugin.properties or a "config" entry, and
     * that entry may be a plain file, since only existence is checked.
     */
    private final static boolean isPluginRoot(File dir) {

        // check for plugin.properties or config dir
        File pluginPropertiesFile = getPluginConfigurationFile(dir);

        if (pluginPropertiesFile.exists()) {
            return true;
        } else {
            File config = new File(dir, "config");

            if (config.exists()) {

                return true;

            }
        }

        return false;

    }

    /**
     *
     * This unpacks a zip file to a sub directory underneath plugins. The name of
     * the sub directory is the name of the zip file without the zip extension.
     *
     */
    static final File extract(File zipFile, File plugins) throws IOException {

        // First create the plugins directory automatically:
        try {
            Files.createDirectories(plugins.toPath());
        } catch (RuntimeException e) {
            throw new IOException("Failed to create plugins folder " + plugins, e);
        }

        File dest = new File(plugins, JavaFileUtil.stripExtension(zipFile.getName()));

        // This removes any files if they exist already:
        JavaFileUtil.nuke(dest);

        try {
            Files.createDirectories(dest.toPath());
        } catch (SecurityException e) {
            throw new IOException("Failed to create plugin folder " + dest, e);
        }

        CompressionUtil.unzip(zipFile, dest);

        return dest;

    }

    /**
     * Every cache type except user directories, principals and GC, so clearing after a plugin
     * change keeps those three.
     */
    private static final Set<CacheType> getPluginRelatedCaches() {

        return EnumSet.complementOf(EnumSet.of(CacheType.USER_DIRECTORIES, CacheType.PRINCIPALS, CacheType.GC));

    }

    public static final void clearPluginRelatedCaches() {

        ServerAdmin.clearCaches(getPluginRelatedCaches());

    }

    private static final String getLicensePluginsMessageHtml(List<Plugin> plugins, String singularResourceName,
                                                             String pluralResourceName, boolean isServerAdmin) {

        // Returns null when no plugins are listed, so callers can treat null as "no message".
        if (plugins.isEmpty()) {

            return null;

        }

        StringBuilder message = new StringBuilder(75);

        message.append(getListPluginsMessageHtml(plugins, singularResourceName, pluralResourceName)).append(' ');

        if (isServerAdmin) {

            // The list message already ends with a space, so a second space separates it from the
            // upgrade text.
            message.append(' ').append(getLicenseUpgradeMessageHtml());

        }

        return message.toString();

    }

    /**
     * With one plugin, the singular resource receives that plugin. Otherwise every plugin except
     * the last is joined with ", " and the last is passed separately. For example, A, B and C give
     * "A, B" and "C". Display text is HTML-escaped. An empty list reaches subList(0, -1) and
     * throws, so callers must check for emptiness first.
     */
    private static final String getListPluginsMessageHtml(List<Plugin> list, String singularResourceName,
                                                          String pluralResourceName) {

        int size = list.size();

        if (size == 1) {

            return i18n.core(singularResourceName, getPluginDisplayForListMessageHtml(list.getFirst()));

        }

        List<Plugin> first = list.subList(0, size - 1);

        Plugin last = list.get(size - 1);

        return i18n.core(pluralResourceName, StringUtil.join(Iterables.transform(first, PluginFactory_::getPluginDisplayForListMessageHtml), ", "),

                getPluginDisplayForListMessageHtml(last));

    }

    private static final String getLicenseUpgradeMessageHtml() {

        String contactAddress = i18n.core("license_contact_email_address");

        // The address is URL-encoded inside the mailto target and shown as the visible link text.
        String mailToLink = StringWriteUtil
                .getPrintedString(out -> HtmlUtil.printLink(out, "mailto:" + UrlUtil.urlEncodeUTF8(contactAddress), contactAddress, ImmutableMap.<String, String>of()));

        return i18n.core("license_type_plugins_unsupported_message_upgrade_html", mailToLink);

    }

    /**
     *
     * A mapping from plugin-relative file paths to the actual file paths inside
     * the roots of the enabled plugins.
     *
     */
    private final Map<String, String> filemap = new ConcurrentHashMap<>();

    /**
     * Volatile because the license-expiration handler rebuilds these lists on another thread. They
     * are replaced as whole immutable lists and never changed in place.
     */
    private volatile List<Plugin> licenseIncompatiblePlugins;

    private volatile List<Plugin> licenseEvalPlugins;

    /**
     * Order matters. Pending zips are installed first, then the plugins directories are scanned,
     * then saved order and checked state are applied, and license lists are built last because
     * they read enabled state from the published plugins. Any IOException from installing or
     * scanning aborts construction.
     */
    private PluginFactory_(String configDirectoryPath) {

        super(configDirectoryPath);

        Set<PluginConfig> knownPlugins = new LinkedHashSet<>();

        try {
            // Implementation notes:  plugins named by a zip file are installed first, then all plugins
            // managed by this factory (both new installations & previously installed) are discovered/handled/processed.
            installPendingPlugins(getConfigPluginsPending(), getConfigPluginsInstalled(), knownPlugins);

            // Now new-way of installing plugins
            installPendingPlugins(getSettingsPluginsPending(), getSettingsPluginsInstalled(), knownPlugins);
        }
        catch (IOException e) {
            throw new CannotInitializeException("There was a problem attempting to install pending plug-ins.", e);
        }

        // we extract the zip first so any already installed plugins are handled (enabled/disabled) properly
        // ... and by doing so, we don't have to reextract a zip each startup.
        File rootPluginsDirectory = new File(PLUGINS_DIR);

        try {
            handlePluginsDirectory(rootPluginsDirectory, knownPlugins);
        }
        catch (IOException e) {
            throw new CannotInitializeException("There was a problem attempting to process plug-ins.", e);
        }

        File home = Engine.config.getHome();
        if (null != home) {
            File homePlugins = new File(home, PLUGINS_DIR);
            try {
                handlePluginsDirectory(homePlugins, knownPlugins);
            }
            catch (IOException e) {
                throw new CannotInitializeException("There was a problem attempting to process plug-ins.", e);
            }

        }

        GetProperty serverProps = ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults();
        List<String> ordered = new ArrayList<>();
        List<String> unchecked = new ArrayList<>();
        // Plugin names that are not listed in plugins_unchecked are marked checked.
        SimpleProperties.loadList(serverProps, "plugins_ordered", ordered, 1);
        SimpleProperties.loadList(serverProps, "plugins_unchecked", unchecked, 1);

        for (PluginConfig cur : knownPlugins) {
            // Called for its effect only; the returned value is discarded.
            cur.getPlugin();
            cur.setChecked(!unchecked.contains(cur.getName()));
            mapdirs(cur);

        }

        List<PluginConfig> orderedPlugins = new ArrayList<>();

        // first add our ordered plugins (which based on the above matches up to any known or just-installed plugins).
        // here in a list and in order of how we want to process them.
        for (String name : ordered) {
            // Removing each match from the set means a name listed twice in plugins_ordered is
            // added only once. Names with no known plugin are skipped.
            PluginConfig fromList = removeNamedPlugin(name, knownPlugins);
            if (null != fromList) {
                orderedPlugins.add(fromList);
            }
        }

        // There could be some plugins left in the set that were not contained in our ordered list,
        // so just dump those into the data structure last
        orderedPlugins.addAll(knownPlugins);

        ConfigurationUtils.setPlugins(orderedPlugins);

        // depends on the plugins being enabled/disabled, so it comes last:
        initLicenseIncompatiblePlugins();

        initLicenseEvalPlugins();

    }

    @Override
    public final Plugin getPlugin(String name) {

        PluginConfig pConfig = ConfigurationUtils.getPluginConfig(name);

        return pConfig == null ? null : pConfig.getPlugin();

    }

    @Override
    public final List<Plugin> getPlugins() {

        return ConfigurationUtils.getPlugins();

    }

    @Override
    public final boolean isEnabled(Plugin plugin) {

        PluginConfig config = ConfigurationUtils.getPluginConfig(plugin);

        return config != null && config.isEnabled();

    }

    @Override
    public final boolean isChecked(Plugin plugin) {

        PluginConfig config = ConfigurationUtils.getPluginConfig(plugin);

        return config != null && config.isChecked();

    }

    @Override
    public final String getDisabledReason(Plugin plugin) {

        PluginConfig config = ConfigurationUtils.getPluginConfig(plugin);

        return config != null ? config.getDisabledReason() : null;

    }

    /**
     * Legacy location under the config directory; the settings/plugins locations are handled
     * separately.
     */
    private File getConfigPluginsPending() {

        return new File(configDirectoryPath + File.separator + PLUGINS_DIR + File.separator + PENDING_SUBDIR);

    }

    private File getConfigPluginsInstalled() {

        return new File(configDirectoryPath + File.separator + PLUGINS_DIR + File.separator + INSTALLED_SUBDIR);

    }

    public static final File getPluginsRootForInstallation() {
        // install plugins into a ./plugins subdir directly INSIDE the local Engine home
        File home = Engine.config.getHome();
        if (null != home) {
            return new File(home, PLUGINS_DIR);
        } else {
            return new File(PLUGINS_DIR);
        }
    }

    private static final String getValidPluginPackageZipFileName(String pluginPackageZipFileName) {

        String normalizedAndTrimmedName = StringUtil.collapseAndNormalizeWhitespace(pluginPackageZipFileName, true);

        return normalizedAndTrimmedName.replaceAll(" ", "");

    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * directory itself does not count as being inside.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        Path base = dir.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return !target.equals(base) && target.startsWith(base);
    }

    private final void initLicenseIncompatiblePlugins() {

        ImmutableList.Builder<Plugin> builder = ImmutableList.builder();

        // Only a COMMUNITY license can make plugins incompatible, and only enabled plugins whose
        // "community" property is false count. A missing property defaults to true.
        if (ServerAdmin.getLicenseInfo().getLicenseType() == CLicenseInfo.Type.COMMUNITY) {

            for (PluginConfig pluginConfig : ConfigurationUtils.getPluginConfigs()) {

                if (pluginConfig.isEnabled()) {

                    if (!SimpleProperties.loadBoolean(pluginConfig.getPlugin().getConfiguration(), "community", true)) {

                        builder.add(pluginConfig.getPlugin());

                    }

                }

            }

        }

        licenseIncompatiblePlugins = builder.build();

    }

    private final void initLicenseEvalPlugins() {

        ImmutableList.Builder<Plugin> builder = ImmutableList.builder();

        // The return value is discarded.
        ServerAdmin.getLicenseInfo().getOtherLicensedComponents();

        for (PluginConfig pluginConfig : ConfigurationUtils.getPluginConfigs()) {

            if (pluginConfig.isEnabled()) {
                Plugin p = pluginConfig.getPlugin();
                if (!p.isLicensed()) {

                    builder.add(pluginConfig.getPlugin());
                }

            }

        }

        licenseEvalPlugins = builder.build();

    }

    /**
     * Creates the directory if absent. A directory whose plugin cannot be read is logged and
     * skipped, so one bad plugin does not stop the scan.
     */
    private final void handlePluginsDirectory(File pluginsDir, Set<PluginConfig> knownPlugins) throws IOException {

        try {
            Files.createDirectories(pluginsDir.toPath());
        } catch (RuntimeException e) {
            throw new IOException("", e);
        }

        File[] dirs = ConfigurationUtils.getDirectoryChildren(pluginsDir);

        // A null array means the directory could not be listed, so nothing is added.
        if (dirs == null) {
            return;
        }

        for (File dir : dirs) {

            try {
                PluginConfig plugin = fromDirectory(dir, null);
                if (null != plugin) {
                    knownPlugins.add(plugin);
                }
            }
            catch (ConfigurationException e) {
                Debug.logError(e, "Failed to process plugin in " + dir);
            }

        }

    }

    private final PluginConfig removeNamedPlugin(String name, Collection<PluginConfig> plugins) {

        if (null != name && null != plugins) {
            for (PluginConfig cur : plugins) {
                if (name.equals(cur.getName())) {
                    // iteration stops right after the removal
                    plugins.remove(cur);
                    return cur;
                }
            }
        }

        return null;

    }

    /*
     *
     * Given a directory, process every zip file in it: scan through the pending
     * directory and install/unzip each plugin package.
     *
     */
    private final void installPendingPlugins(File pending, File installed, Set<PluginConfig> knownPlugins) throws IOException {

        // Create the installed directory if it does not exist.
        try {
            Files.createDirectories(installed.toPath());
        } catch (RuntimeException e) {
            throw new IOException("", e);
        }

        // If the pending directory does not exist, then create it.
        if (!pending.exists()) {
            try {
                Files.createDirectories(pending.toPath());
            } catch (RuntimeException e) {
                throw new IOException("", e);
            }
            // And now return since there should be no pending files:
            return;
        }

        // this is a list of zip files in the pending directory:
        File[] zipFiles = ConfigurationUtils.getFileChildren(pending, "zip");

        for (File zipFile : zipFiles) {

            PluginConfig plugin;

            try {
                plugin = fromZipFile(zipFile);
            } catch (RuntimeException | IOException e) {
                Debug.logSevere(e, "Failed to install the plug-in from the archive package " + zipFile.getPath());
                continue;
            }
            
            if (plugin == null) {
                
                Debug.log.println("Could not extract a plugin configuration from " + zipFile);
                
            } else {

                // Later log messages use the zip file recorded on the config rather than the file
                // that was listed.
                zipFile = plugin.getZipfile();

                // The version is trimmed and stored as "" when absent.
                PluginConfig.newVersion.put(plugin.getName(), StringUtils.trimToEmpty(plugin.getVersion()));

                try {
                    boolean result = plugin.install(installed);
                    if (!result) {
                        knownPlugins.add(plugin);
                    }
                }
                catch (IOException e) {
                    Debug.logSevere(e, "Unexpected problem while installing " + plugin + " plugin (" + zipFile.getPath() + ")");
                    // If N plugins are pending, a failure installing the first one shouldn't
                    // cause us to lose the chance to handle the remaining N-1.
                }
            }
        }

    }

    /**
     * Synchronized so that two saves cannot interleave their list writes before commitChanges.
     */
    public synchronized final void setPluginLists(ArrayList<String> ordered, ArrayList<String> unchecked, UserContext adminUserContext) {

        PropStore sp = ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(adminUserContext);
        SimpleProperties.saveList(sp, "plugins_ordered", ordered, 1);
        SimpleProperties.saveList(sp, "plugins_unchecked", unchecked, 1);
        sp.commitChanges(null);

    }

    /**
     * Paths with no mapping are returned unchanged. A null path returns null.
     */
    public final String getMappedFilepath(String filepath) {

        if (filepath == null) {
            return null;
        }

        // look up the requested filepath in the filemap and
        // give this back instead... note that for filepaths
        // where no real mapping exists, return the requested
        // filepath
        return Objects.toString(filemap.get(filepath), filepath);

    }

    private void mapdirs(PluginConfig plugin) {

        // only enabled plugins are mapped
        if (plugin.isEnabled()) {
            mapdir(plugin.getRoot().getPath(), null, plugin.getRoot());
        }

    }

    /**
     * Keys are paths relative to the plugin root. Files directly in the root are never mapped.
     * When several enabled plugins provide the same relative path, the one mapped last wins.
     */
    private final void mapdir(String root, String base, File dir) {

        // iterate over the files in this directory...
        File[] children = dir.listFiles();

        if (children != null) {
            for (File child : children) {
                String path = base != null ? base + File.separator + child.getName() : child.getName();
                // process a sub-directory if we find one.
                if (child.isDirectory()) {
                    // process the sub-directory if we're not
                    // at the "top" level or if we are, only
                    // process sub-directories whose names do
                    // not match an "unmapped" name
                    if (null != base || !isUnmappedPath(child.getName())) {

                        mapdir(root, path, child);
                    }

                } // process a file
                else if (base != null) {
                    // all non-top level files can be mapped

                    // The same file is stored under two keys: its path, and for .js files also the path
                    // with "min" appended.
                    filemap.put(path, root + File.separator + path);
                    addJsminToJsMapping(path, root + File.separator + path);

                }

            }

        }

    }

    /**
     * Adds a "min" alias for a .js file that points at the .js file itself, unless a real file
     * with "min" appended exists beside it. For example, a/x.jsmin resolves to a/x.js.
     */
    private final void addJsminToJsMapping(String srcpath, String realpath) {

        if (srcpath.endsWith(".js")) {

            File f = new File(realpath + "min");

            if (!f.exists()) {
                // Only add the 'min' mapping if we don't have a .jsmin file

                String minpath = srcpath + "min";

                filemap.put(minpath, realpath);

            }

        }

    }

    /**
     * Returns null on success when uninstall wrote nothing, otherwise the collected text. A name
     * that is not found returns an error string.
     */
    public final String uninstall(String name, boolean clearCaches) {

        PluginConfig plugin = ConfigurationUtils.getPluginConfig(name);

        if (plugin != null) {

            StringBuilder ret = new StringBuilder();

            plugin.uninstall(ret);

            if (clearCaches) {

                clearPluginRelatedCaches();

            }

            return StringUtils.trimToNull(ret.toString());

        }

        return "Sorry, but a plugin named " + name + " could not be found and was not removed.";

    }

    /**
     * Only moves the upload into the pending directory. The actual install happens the next time
     * the factory is constructed. Returns null on success, otherwise a user-facing error message.
     */
    public final String install(TempFile uploadedPluginPackage, boolean clearCaches) {

        if (uploadedPluginPackage.hadError() || !uploadedPluginPackage.exists() || uploadedPluginPackage.getByteSize() == 0) {
            return "Unable to find the plugin zip file or the plugin zip file is empty.";
        }

        try {

            // The file name as supplied by the client:
            String pluginPackageZipFileName = getValidPluginPackageZipFileName(uploadedPluginPackage.getFilename());
            File pendingDirectory = getSettingsPluginsPending();
            File pendingPluginPackage = new File(pendingDirectory, pluginPackageZipFileName);

            // Rejects names that would resolve outside the pending directory, for example through
            // "..".
            if (!isInsideDirectory(pendingDirectory, pendingPluginPackage)) {
                throw new IOException("Invalid plug-in package file name " + pluginPackageZipFileName);
            }
            
            uploadedPluginPackage.move(pendingPluginPackage);

            String pluginPackageName = JavaFileUtil.stripExtension(pluginPackageZipFileName);

            PluginConfig.installedSinceRestart.add(pluginPackageName);

            Debug.logImportantInfo("The plug-in " + pluginPackageName + " is pending (" + pendingPluginPackage + ").");

            if (clearCaches) {

                clearPluginRelatedCaches();

            }

            return null;

        }
        catch (IOException | RuntimeException e) {

            Debug.logSevere(e, "An unexpected problem was encountered while installing the plug-in " + uploadedPluginPackage);

        }

        return "Could not move the uploaded file to the plugins directory.";

    }

    public final Plugin[] getEnabledPlugins() {
        List<Plugin> plugins = ConfigurationUtils.getPlugins();
        List<Plugin> enabledPlugins = new ArrayList<>();
        for (Plugin plugin : plugins) {
            if (plugin.isEnabled()) {
                enabledPlugins.add(plugin);
            }
        }
        return enabledPlugins.toArray(new Plugin[enabledPlugins.size()]);
    }

    /**
     * Extracts next to the zip, so pending/foo.zip is unpacked into pending/foo.
     */
    private final PluginConfig fromZipFile(File zipfile) throws IOException {

        // we're extracting into the same directory as the zip file
        File parent = zipfile.getParentFile();

        // now, extract() this zipfile to a new subdirectory
        File dir = extract(zipfile, parent);

        // processes the directory, including loading plugin.properties
        PluginConfig pluginConfig = fromDirectory(dir, zipfile);

        return pluginConfig;

    }

    private static final class PluginConfigurationCreator implements ConfigurationCreator {

        /**
         * Gets the plugin configuration name for the plugin configuration represented by the specified properties. If the <code>name</code> is not
         * specified in the properties or of an unsupported type the value passed in for the parameter <code>name</code> is used instead.
         *
         * @param name The name of the plugin configuration whose properties are specified by the parameter <code>properties</code>.
         * @param properties Plugin configuration properties.
         * @return The plugin configuration name.
         */
        private static final String getName(String name, Map<?, ?> properties) {

            // A "name" value that is not a String is ignored and the given name is used instead.
            String nameFromProps = ObjectsUtil.castIfAssignmentCompatible(properties.get("name"), String.class);

            return nameFromProps != null ? nameFromProps : name;

        }

        @Override
        public final Configuration createConfiguration(String name, Map<?, ?> properties, File file) {

            return NormalConfigurationCreator.withNoDefaults().createConfiguration(getName(name, properties), properties, file);

        }
    }

    /**
     * The plugin's name comes from the "name" property when it is not blank, otherwise from the
     * directory name, trimmed either way. Returns null when no plugin root exists or PluginConfig
     * creation fails.
     */
    public final PluginConfig fromDirectory(File directory, File zipFile) {

        // could have been a zip file, so the passed directory may
        // not necessarily contain a plug-in extracted so we need to 
        // handle the case in which the directory is invalid.
        File root = getPluginRoot(directory);
        if (null == root) {
            // cannot be a plugin
            return null;
        }

        File pluginDotProperties = getPluginConfigurationFile(root);

        Properties pluginProperties = null;

        String directoryName = directory.getName();
        if (pluginDotProperties.exists()) {
            pluginProperties = Engine.config.loadPluginDotProperties(directoryName, root);
        
        }

        // We didn't find a properties file or maybe its empty (old plugin); just create one that we can fill out
        if (pluginProperties == null) {
            
            pluginProperties = new Properties();
            
        }
        

        // Just because the plugins directory is called foo, the plugin
        // inside might be called something else!
        String nameFromFile = StringUtils.defaultIfBlank(pluginProperties.getProperty("name"), directoryName).trim();
        Configuration config = NormalConfigurationCreator.createBaseConfiguration(nameFromFile, pluginProperties, pluginDotProperties);
        Plugin pluginObject = new Plugin(config, root, getZipFile(config, zipFile));

        try {
            return PluginConfig.createNormalizedInstance(directory, pluginObject);
        } catch (RuntimeException e) {
            Debug.logError(e, "Failed to create a PluginConfig for " + directory + " / " + pluginObject);
            return null;
        }

    }

    /**
     * An explicit zip wins. Otherwise settings/plugins/installed is searched before the legacy
     * config location. Returns null when neither has the zip.
     */
    private final File getZipFile(Configuration config, File zipFile) {

        // the explicit zip file variable, if set takes precedence
        // over any inferred location.
        if (null != zipFile) {

            return zipFile;

        }

        String zipname = config.getName() + ".zip";

        File archivedZipFile = new File(getSettingsPluginsInstalled(), zipname);

        if (archivedZipFile.exists()) {
            return archivedZipFile;
        }

        File installedZipFile = new File(getConfigPluginsInstalled(), zipname);
        if (installedZipFile.exists()) {
            return installedZipFile;
        }

        return null;

    }

    public final String getLicensePluginsIncompatibleMessageHtml(boolean isServerAdmin) {

        // The same resource key is passed for both the singular and plural cases.
        return getLicensePluginsMessageHtml(licenseIncompatiblePlugins, "license_type_plugins_unsupported_message_basic_html",
                "license_type_plugins_unsupported_message_basic_html", isServerAdmin);

    }

    /**
     * The isServerAdmin argument has no effect on the result.
     */
    public final boolean hasUnlicensedPlugins(boolean isServerAdmin) {

        if (licenseEvalPlugins.isEmpty()) {

            return false;

        }

        return true;

    }

    public final String getLicensePluginsEvalMessageHtml(boolean isServerAdmin) {

        return getLicensePluginsMessageHtml(licenseEvalPlugins, "license_unlicensed_plugin_message_basic_html",
                "license_unlicensed_plugins_message_basic_html", isServerAdmin);

    }

    /**
     * Rebuilds both license lists on the current factory whenever a cached license expires. It
     * only takes effect once initCachedLicenseExpirationListener has registered it.
     */
    private static final Object CACHED_LICENSE_EXPIRATION_EVENT_HANDLER = new Object() {
        @Subscribe

        public final void handleCachedLicenseExpirationEvent(CachedLicenseExpirationEvent event) {

            PluginFactory_ plugins = getCurrentPluginFactory();

            plugins.initLicenseIncompatiblePlugins();

            plugins.initLicenseEvalPlugins();

        }

    };

}
