/*
 * Wraps a Plugin together with the folder it was extracted into, and decides whether it may be
 * enabled or installed. The enable check compares the min and max server version properties with
 * the running server version, runs once, and caches its result in error; isEnabled also requires
 * the checked flag. Installing adds a restart check that reads the static installedSinceRestart
 * list and newVersion map shared by all instances. createNormalizedInstance renames the ZIP and
 * folder to the plugin name and flattens a nested root, while install and uninstall extract, move
 * and delete files.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

public final class PluginConfig implements PluginFolder {

    /**
     * Runs normalize right after construction, so the returned object's ZIP file and base folder
     * carry the plugin name; a failed folder move surfaces as MessageException.
     */
    public static final PluginConfig createNormalizedInstance(File directory, Plugin pluginObject) {
        var instance = new PluginConfig(directory, pluginObject);
        instance.normalize();
        return instance;
    }

    /**
     * Names of plugins installed since the server started, shared by all instances. normalize
     * renames an entry when it renames the matching ZIP.
     */
    static final List<String> installedSinceRestart = new CopyOnWriteArrayList<>();
    /**
     * Maps a plugin name to a version string, which verifyOkToInstall compares with the plugin's
     * own "version" property.
     */
    static final Map<String, String> newVersion = new ConcurrentHashMap<>();

    private final Plugin plugin;

    /**
     * setBase also recomputes the plugin's root directory from this folder.
     */
    private volatile File base;

    /**
     * Null means the plugin may be enabled; otherwise it holds the message returned by
     * getDisabledReason.
     */
    private volatile String error = null;
    /**
     * Set before the error is computed, so the version check runs at most once per instance and
     * later calls keep the cached error.
     */
    private volatile boolean didVerifyToEnable = false;
    /**
     * Starts true, so a plugin counts as enabled unless it has been unchecked or has an error.
     */
    private volatile boolean checked = true;

    public PluginConfig(File base, Plugin plugin) {
        this.base = base;
        this.plugin = plugin;
    }

    public final Plugin getPlugin() {
        return this.plugin;
    }

    @Override
    public final String getName() {
        return this.plugin.getName();
    }

    public final String getUniqueId() {
        return plugin.getUniqueId();
    }

    public final File getZipfile() {
        return plugin.getZipFile();
    }

    @Override
    public final File getRoot() {
        return plugin.getRootDirectory();
    }

    public final File getBase() {
        return base;
    }

    public final void setBase(File base) {
        this.base = base;
        // The root is derived from the new base through PluginFactory_.getPluginRoot, so the two
        // stay in step.
        plugin.setRootDirectory(PluginFactory_.getPluginRoot(base));
    }

    @Override
    public final boolean isEnabled() {
       // The version check runs only on the first call; an error set later by verifyOkToInstall is
       // kept as well.
       this.verifyOkToEnable();
       return this.error == null && this.isChecked();
    }

    public final boolean isChecked() {
        return this.checked;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    public final String getDisabledReason() {
        return this.error;
    }

    public final String getVersion() {
        return SimpleProperties.loadString(this.plugin.getConfiguration(), "version");
    }

    @Override
    public final String toString() {
        return this.getName();
    }

    @Override
    public final boolean equals(Object other) {
        // equals and hashCode both use only the name, so two configs with the same plugin name
        // count as equal in sets and maps.
        boolean equals = false;
        if(other instanceof PluginConfig) {
            equals = this.getName().equals(((PluginConfig) other).getName());
        }
        return equals;
    }

    @Override
    public final int hashCode() {
        return this.getName().hashCode();
    }

    /**
     * Runs the enable check first and may then replace its result. The restart rule applies only
     * to plugins that have classpath elements and are already in installedSinceRestart. Example:
     * "foo" with no newVersion entry, or with newVersion "2.0" equal to its own version "2.0",
     * gets "Requires restart". With newVersion "2.1" against "2.0", the error is left as the
     * enable check set it.
     */
    private final void verifyOkToInstall() {
        this.verifyOkToEnable();
        final List<String> classpathElements = this.plugin.getClasspathElements();
        if(!classpathElements.isEmpty()) {
            final String pluginName = this.getName();
            if(PluginConfig.installedSinceRestart.contains(pluginName)) {
                final String newVersionString = PluginConfig.newVersion.get(pluginName);
                if(StringUtils.isEmpty(newVersionString) || newVersionString.equals(this.getVersion())) {
                    this.error = "Requires restart";
                }
            }
        }
    }

    public final void verifyOkToEnable() {
        if(!this.didVerifyToEnable) {
            // Make sure we don't recurse
            this.didVerifyToEnable = true;
            this.error = this.getCantEnableError();
        }
    }

    /**
     * Both bounds are inclusive, so a server version equal to min or max passes. Missing bounds
     * default to -1 and Double.MAX_VALUE and never block. The min bound is checked first, and each
     * message uses the matching *_name property when it is not blank.
     */
    private final String getCantEnableError() {
        final Configuration config = this.plugin.getConfiguration();
        final double currentVersion = ServerAdmin.TRACTION_SERVER_VERSION_ID;

        final double minVersion = SimpleProperties.loadDouble(config, "min_traction_version", -1);
        if(minVersion > currentVersion) {
            final String name = SimpleProperties.loadString(config, "min_traction_version_name");
            String npv = name;
            // Example: min 5.2 against server 5.1 with no name gives "Requires upgrade to 5.2".
            if(StringUtils.isBlank(npv)) {
                npv = String.valueOf(minVersion);
            }
            return "Requires upgrade to " + npv;
        }

        final double maxVersion = SimpleProperties.loadDouble(config, "max_traction_version", Double.MAX_VALUE);
        if(maxVersion < currentVersion) {
            final String name = SimpleProperties.loadString(config, "max_traction_version_name");
            String npv = name;
            if(StringUtils.isBlank(npv)) {
                npv = String.valueOf(maxVersion);
            }
            return "Not compatible since " + npv;
        }
        return null;
    }

    /**
     * Returns false without touching the disk when the checks leave an error or the plugin is
     * unchecked. Otherwise it deletes the previous base folder before extracting the ZIP into the
     * plugins root.
     */
    public final boolean install(File installed) throws IOException {
        this.verifyOkToInstall();
        if(this.isEnabled()) {
            final File zipfile = this.plugin.getZipFile();
            // Remove the current installation, if any.
            File base = getBase();
            if((base != null) && base.exists()) {
                JavaFileUtil.nuke(base);
            }
            final File plugins = PluginFactory_.getPluginsRootForInstallation();
            final File newroot = PluginFactory_.extract(zipfile, plugins);
            Debug.logImportantInfo("The plug-in " + this.getName() + " has been successfully installed ("
              + newroot + ").");
            // Move the zipfile into the installed folder, but
            // don't fail if we cannot.
            final File newzip = new File(installed, zipfile.getName());
            try {
                // If the move succeeds, the plugin points at the moved ZIP. If it fails, the error
                // is logged, the ZIP reference stays as it was, the root is set to the extracted
                // folder, and install still returns true.
                JavaFileUtil.move(zipfile, newzip);
                this.plugin.setZipFile(newzip);
            }
            catch(IOException e) {
                Debug.logError(e,
                    "Failed to move the plug-in package from " + zipfile + " to " + newzip);
                // recover by setting the new root.
                this.plugin.setRootDirectory(newroot);
            }
            return true;
        }
        return false;
    }

    public final void uninstall(StringBuilder output) {
        // The root is deleted before the ZIP; each step appends an HTML line only when its file
        // exists, and the final message is always appended.
        this.deleteRoot(output);
        this.deleteZipfile(output);
        output.append(this.plugin.getDisplayName()).append(" successfully uninstalled.");
    }

    /**
     * Normalize the <code>PluginConfig</code>
     * to make sure the names all agree.
     */
    private final void normalize() {
        // Three steps, in order: rename the ZIP, rename the base folder, then collapse a nested
        // root into the base.
        final String pluginName = this.getName();
        // Relocate the ZIP file if necessary.
        final File zipfile = this.plugin.getZipFile();
        if(zipfile != null) {
            final String zipfileName = JavaFileUtil.stripExtension(zipfile.getName());
            if(!pluginName.equals(zipfileName)) {
                final File newZipfile = new File(zipfile.getParent(), pluginName + ".zip");
                try {
                    // When move returns false, the plugin keeps its old ZIP reference. The
                    // installedSinceRestart entry is renamed only if it held the old ZIP name; for
                    // example, "foo-1.0" becomes "foo".
                    if(JavaFileUtil.move(zipfile, newZipfile)) {
                        this.plugin.setZipFile(newZipfile);
                        // Also, update the plugin config.
                        if(PluginConfig.installedSinceRestart.remove(zipfileName)) {
                            PluginConfig.installedSinceRestart.add(pluginName);
                        }
                    }
                }
                catch(IOException e) {
                    Debug.logError(e,
                        "Failed to relocate plug-in ZIP file " + zipfile + " -> " + newZipfile);
                }
            }
        }
        // Relocate the package folder if necessary.
        final File base = this.getBase();
        // baseName is read before any rename, and the collapse check below compares this old name
        // with the root's name. Example: base "plugins/foo" and root "plugins/foo/foo" have the
        // same name but different paths, so the inner folder's contents move up.
        final String baseName = base.getName();
        if(!pluginName.equals(baseName)) {
            final File newBase = new File(base.getParent(), pluginName);
            try {
                JavaFileUtil.move(base, newBase);
            }
            catch(IOException e) {
                // Unlike a failed ZIP rename, which is only logged, a failed folder move stops
                // normalization with MessageException.
                throw new MessageException("Failed to relocate plug-in package " + base + " -> " + newBase, e);
            }
            this.setBase(newBase);
        }
        // Collapse the base/root directory if required.
        final File root = this.getRoot();
        final String rootName = root.getName();
        final String basePath = this.getBase().getPath();
        final String rootPath = root.getPath();
        if(baseName.equals(rootName) && !basePath.equals(rootPath)) {
            if(collapse(this.getBase(), this.getRoot())) {
                this.plugin.setRootDirectory(this.getBase());
            }
        }
    }

    /**
     * Collapse two plug-in root directories.
     *
     * @param base The higher-level plugin root.
     * @param root The lower-level plugin root.
     *
     * @return <code>true</code> when the <code>root</code> is successfully moved into <code>base</code>,
     * <code>false</code> when <code>root</code> cannot successfully be moved into <code>base</code>.
     */
    private static final boolean collapse(File base, File root) {
        // listFiles gives null for a non-directory or on an I/O error, and then nothing is moved.
        // A name shared by any base child and any root child aborts before anything is moved.
        final File[] baseChildren = base.listFiles();
        final File[] rootChildren = root.listFiles();
        if((baseChildren != null) && (rootChildren != null)) {
            // Check for file name conflicts.
            for(File baseChild : baseChildren) {
                for(File rootChild : rootChildren) {
                    if(baseChild.getName().equals(rootChild.getName())) {
                        return false;
                    }
                }
            }
            // Move the children of the root into base.
            for(File rootChild : rootChildren) {
                final File newRootChild = new File(base, rootChild.getName());
                try {
                    JavaFileUtil.move(rootChild, newRootChild);
                }
                catch(IOException e) {
                    Debug.logError(e,
                        "Failed to relocate plug-in child " + rootChild + " -> " + newRootChild);
                }
            }
            // Delete the original children of base.
            for(File baseChild : baseChildren) {
                JavaFileUtil.nuke(baseChild);
            }
            return true;
        }
        return false;
    }

    /**
     * Deletes the plug-in root.
     *
     * @param output The user status message.
     */
    private final void deleteRoot(StringBuilder output) {
        final File root = this.plugin.getRootDirectory();
        if((root != null) && root.exists()) {
            JavaFileUtil.nuke(root);
            output.append(root.getPath()).append(" deleted.<br>");
        }
    }

    /**
     * Deletes the plug-in package ("ZIP file").
     *
     * @param output The user status message.
     */
    private final void deleteZipfile(StringBuilder output) {
        final File zipfile = this.plugin.getZipFile();
        if((zipfile != null) && zipfile.exists()) {
            // The outcome of the delete is logged either way.
            if(zipfile.delete()) {
                Debug.logInfo(Debug.config, "Deleted plug-in zip file " + zipfile);
            }
            else {
                Debug.logInfo(Debug.config, "Failed to delete plug-in zip file " + zipfile);
            }
            output.append(zipfile.getPath()).append(" deleted.<br>");
        }
    }
}
