package tsi.config;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.file.FileType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.Server_;
import tsi.sdk.props.MasterPropStore;
import tsi.util.ThreadLocalData_;

public class ConfigurationUtils {

    private static final class PluginsData
    {
        public final ImmutableList<PluginConfig> plugins;
        public final ImmutableList<File> pluginRoots;

        private PluginsData(
                ImmutableList<PluginConfig> plugins,
                ImmutableList<File> pluginRoots)
        {
            this.plugins = plugins;
            this.pluginRoots = pluginRoots;
        }
    }

    /**
     * Replaced as a whole, never mutated, so a reader sees the plug-ins list and its matching
     * roots together from one snapshot; volatile makes the new snapshot visible to other threads
     * without locking.
     */
    private static volatile PluginsData pluginsData =
            new PluginsData(ImmutableList.of(), ImmutableList.of());

    public static void setPlugins(List<PluginConfig> plugins)
    {
        // Copy first so later changes to the caller's list cannot alter the published snapshot.
        ImmutableList<PluginConfig> usePlugins = ImmutableList.copyOf(plugins);

        Debug.log.println("Plug-ins Loaded:");

        ImmutableList.Builder<File> pluginRoots = ImmutableList.builder();

        // Every plug-in is kept in the plug-in list, but only enabled ones contribute a root, so
        // file and directory searches skip disabled plug-ins.
        for (PluginConfig plugin : usePlugins) {
            final boolean enabled = plugin.isEnabled();
            if (enabled) {
                pluginRoots.add(plugin.getRoot());
            }

            final Plugin sdkPlugin = plugin.getPlugin();
            Debug.log.println(" - " +
                    sdkPlugin.getName() + " (" + sdkPlugin.getVersion() + ")" +
                    (enabled ? "" : " (disabled)"));
        }

        // Publish the snapshot before notifying the engine and posting the event, so listeners
        // reading these lists already see the new plug-ins.
        pluginsData = new PluginsData(usePlugins, pluginRoots.build());

        Engine.config.setPlugins(usePlugins);
        Engine.events.post(new PluginsSetEvent());
    }

    /**
     * Builds a fresh immutable list on each call; order follows the plug-in configs.
     */
    public static List<Plugin> getPlugins() {
        return ImmutableList.copyOf(
                pluginsData.plugins.stream()
                        .map(PluginConfig::getPlugin)
                        .iterator());
    }

    /**
     * The stored list is already immutable, so it is returned without copying.
     */
    public static List<PluginConfig> getPluginConfigs()
    {
        return pluginsData.plugins;
    }

    public static List<File> getPluginRoots()
    {
        return pluginsData.pluginRoots;
    }

    /**
     * Return the plug-in config for the supplied SDK plug-in, or <code>null</code>.
     */
    public static PluginConfig getPluginConfig(Plugin plugin)
    {
        return getPluginConfig(plugin.getUniqueId());
    }

    /**
     * Lookup the plug-in config using the unique id of the plug-in, or <code>null</code>. In cases
     * where there is no plug-in matching the unique id, do a lookup by name.
     */
    public static PluginConfig getPluginConfig(String uniqueId)
    {
        if (uniqueId == null) {
            return null;
        }

        // first try a unique id lookup -- standard case
        List<PluginConfig> plugins = pluginsData.plugins;
        for (PluginConfig plugin : plugins) {
            if (uniqueId.equals(plugin.getUniqueId())) {
                return plugin;
            }
        }

        // didn't find it, search by name
        for (PluginConfig plugin : plugins) {
            if (uniqueId.equals(plugin.getName())) {
                return plugin;
            }
        }

        // not found
        return null;
    }

    /**
     * Get the plug-in or null using the supplied unique id.
     */
    public static Plugin getPlugin(String uniqueId) {
        PluginConfig config = getPluginConfig(uniqueId);
        return (config != null) ? config.getPlugin() : null;
    }

    public static final Set<String> listFilesSearchPlugins(String path) {
        return listFilesSearchPlugins(path, null);
    }

    /**
     * Names from all enabled plug-in roots and the server map are merged into one set, so a file
     * present in several places is listed once and its source is not recorded. A null filter
     * accepts every file.
     */
    public static final Set<String> listFilesSearchPlugins(String path, final FileFilter filter) {
        Set<String> ret = new HashSet<>();

        // iterate over the plug-in roots and search there
        List<File> pluginRoots = pluginsData.pluginRoots;
        for (File root : pluginRoots) {
            listFiles(new File(root, path), filter, ret);
        }

        // finally, search the server map
        listFiles(Engine.config.getMappedSystemFile(path), filter, ret);

        return ret;
    }

    /**
     * A directory that is missing or unreadable gives a null listing and adds nothing.
     */
    private static final void listFiles(File dir, FileFilter filter, Collection<String> files) {
        File[] forDir = getFileChildren(dir);
        if (forDir == null) {
            return;
        }

        for (File file : forDir) {            
            if ((filter == null) || filter.accept(file)) {
                files.add(file.getName());
            }
        }
    }

    /**
     * Returns a copy of the list filtered to only include configured elements that are
     * {@linkplain ConfiguredElement#isSelectable() selectable}.
     */
    public static final <C extends ConfiguredElement> List<C> getSelectable(Collection<C> all) {
        List<C> ret = new ArrayList<>();
        for (C cur : all) {
            if (cur.isSelectable()) {
                ret.add(cur);
            }
        }
        return ret;
    }

    public static final String PROPERTIES_EXT = ".properties";

    public static final String TEMPLATE_EXT = ".template";

    /**
     * Takes the extension with its leading dot, e.g. ".properties", not the bare "properties".
     */
    public static final boolean isPropertiesFile(String extension) {
        return PROPERTIES_EXT.equals(extension) || TEMPLATE_EXT.equals(extension);
    }

    public static final ConfigDir[] getDirectories(ConfigDir dir) {
        return getDirectories(dir.path);
    }

    /**
     * Subdirectories of the server root and of each enabled plug-in root are merged in a set; the
     * returned array has no defined order.
     */
    public static final ConfigDir[] getDirectories(String pathbase) {
        // first dir, server root
        File dir = new File(Engine.env.getServerRoot(), pathbase);
        Set<ConfigDir> ret = new HashSet<>();
        getDirectories_(dir, pathbase, ret);

        // iterate over plugins
        List<? extends PluginFolder> plugins = pluginsData.plugins;
        for (PluginFolder plugin : plugins) {
            if (plugin.isEnabled()) {
                File f = new File(plugin.getRoot(), pathbase);
                getDirectories_(f, pathbase, ret);
            }
        }

        return ret.toArray(new ConfigDir[ret.size()]);
    }

    private static final void getDirectories_(File root, String pathbase, Collection<ConfigDir> dirs) {
        File[] list = getDirectoryChildren(root);
        if (list != null) {
            for (File dir : list) {
                String name = dir.getName();
                // The relative path keeps the base, e.g. base "views" and child "x" gives "views"
                // + separator + "x".
                dirs.add(new ConfigDir(name, pathbase + File.separator + name));
            }
        }
    }

    public static final File[] getFileChildren(File dir, String ext) {
        return dir.listFiles(JavaFileUtil.getFileFilterByExtension(ext));
    }

    public static final File[] getFileChildren(File directory) {
        return directory.listFiles(FileType.FILE.asFileFilter());
    }

    public static final File[] getDirectoryChildren(File directory) {
        return directory.listFiles(FileType.DIRECTORY.asFileFilter());
    }

    /**
     * The configuration name is the file name without path or extension, e.g. "a/b/c.properties"
     * gives "c"; only the server root is searched.
     */
    public static final Configuration loadCumulativeConfiguration(String filePath) {
        return new Configuration_(JavaFileUtil.stripExtension(JavaFileUtil.stripPath(filePath)),
                Engine.config.loadCumulativeProperties(filePath, ConfigurationSearchScope.ROOT_ONLY),
                filePath);
    }

    /**
     * Return the GetProperty interface for the object properties identified by parameters.
     * <p/>
     * Possible store type values:
     * <ul>
     * 	<li>server: return the server preferences</li>
     * 	<li>db: return the journal properties</li>
     *  <li>journal: alias of db</li>
     *  <li>project: return the project preferences for the requested project,
     *  	or the default "all projects" project preferences</li>
     *  <li>projectdefaults: return the project defaults properties</li>
     *  <li>user: return the user preferences for the requested user,
     *  	or the superuser preferences</li>
     *  <li>userdefaults: return the personal defaults</li>
     *  <li>cookiedefaults: return the journal cookie defaults</li>
     *  <li>cookie: return the cookie for the current request</li>
     * </ul>
     *
     * @param  storeType null or one of the supported values outlined above.
     * @param  projectProvider supplier that returns null or the last-known (atom) project object
     * @param  userProvider supplier that returns null or the last-known (atom) user object
     * @return the GetProperty object matching the requested parameters or null
     */
    public static final GetProperty getRequestedObjectProperties(String storeType,
                                                  Supplier<? extends Project> projectProvider,
                                                  Supplier<? extends User> userProvider) {
        // Null or blank store types become "" and fall to the default, returning null; surrounding
        // spaces are ignored.
        switch (StringUtils.trimToEmpty(storeType)) {
        case "server":
            return Server_.getInstance().getSettings();
        case "db":
            // fall thru -- journal alias...
        case "journal":
            return ServerAdmin.getJournalInfo().getJournalProperties();
        case "projectdefaults":
            return ServerAdmin.getJournalInfo().getJournalProperties().getDefaultProjectSettings();
        case "project": {
            // With no provider, the fallback depends on whether the bootstrap configuration is
            // ready: not ready uses project 0's settings, ready uses the master default project
            // values.
            if (projectProvider == null) {
                if (BootstrapConfiguration.getInstanceIfReady() == null) {
                    return Engine.atoms.getProject(0).getSettings();
                } else {
                    return MasterPropStore.defaultProperties().getDefaultSettingValues("project");
                }
            }
            // The supplied project must be a Project_, or this cast throws.
            Project_ project = (Project_) projectProvider.get();
            if (project != null) {
                return project.getSettings();
            } else if (BootstrapConfiguration.getInstanceIfReady() == null) {
                return ServerAdmin.getJournalInfo().getJournalProperties().getDefaultProjectSettings();
            } else {
                return MasterPropStore.defaultProperties().getDefaultSettingValues("project");
            }
        }
        case "userdefaults":
            return MasterPropStore.getDefaultUserDataInterpreter().getCookieProperties(null).getProperties();
        case "user": {
            if (userProvider == null) {
                if (BootstrapConfiguration.getInstanceIfReady() == null) {
                    return Engine.atoms.getSuperUser().getUserDataInterpreter().getCookieProperties(null).getProperties();
                } else {
                    return MasterPropStore.defaultProperties().getDefaultSettingValues("user");
                }
            }
            // The supplied user must be a User_, or this cast throws.
            User_ user = (User_) userProvider.get();
            if (user != null) {
                return user.getUserDataInterpreter().getCookieProperties(null).getProperties();
            } else if (BootstrapConfiguration.getInstanceIfReady() == null) {
                return Engine.atoms.getSuperUser().getUserDataInterpreter().getCookieProperties(null).getProperties();
            } else {
                return MasterPropStore.defaultProperties().getDefaultSettingValues("user");
            }
        }
        case "cookiedefaults":
            return ServerAdmin.getJournalInfo().getJournalProperties().getCookieDefaults();
        case "cookie":
            return ThreadLocalData_.getRequest().getCookiesAsGetProperty();
        default:
            return null;
        }
    }

    /**
     * Must list exactly the cases handled by getRequestedObjectProperties, or a type could be
     * accepted here yet resolve to null there.
     */
    public static final boolean isValidObjectPropertiesStoreType(String storeType) {
        switch (StringUtils.trimToEmpty(storeType)) {
            case "server":
            case "db":
            case "journal":
            case "projectdefaults":
            case "userdefaults":
            case "user":
            case "project":
            case "cookiedefaults":
            case "cookie":
                return true;
            default:
                return false;
        }
    }

}
