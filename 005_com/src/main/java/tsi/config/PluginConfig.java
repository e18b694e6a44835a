/*
 * Wraps a Plugin with the directory it was unpacked into, and decides whether it may be enabled or
 * installed. The version limits come from the plugin's configuration, and restart state is held in
 * static collections shared by all instances. createNormalizedInstance renames the zip and the
 * base directory to the plugin name, then folds a nested root of the same name into the base.
 * verifyOkToEnable works out the disabled reason once and keeps it; verifyOkToInstall can then
 * replace it with a restart requirement. install extracts the package and moves its zip into the
 * given directory, while uninstall deletes the root and the zip and reports each deletion to a
 * caller-supplied buffer.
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

/**
 * Equality and hashing use only the plugin name, so configs for two versions of a plug-in with the
 * same name are equal.
 */
public final class PluginConfig implements PluginFolder {
	/** Keeps track of plugins installed since the last server restart. */
	static final List<String> installedSinceRestart = new CopyOnWriteArrayList<String>();
	
	/** 
	 * Map of plugin name to a newly installed version string of that plugin. If the entry
	 * is empty or equal to the current version, a plug-in with classpath elements that was
	 * installed since the restart requires a restart.
	 */
	static final Map<String, String> newVersion = new ConcurrentHashMap<String, String>();
	
	/**
	 * A failed move of the base directory surfaces as MessageException, while a failed zip rename
	 * is only logged and construction still succeeds.
	 */
	public static final PluginConfig createNormalizedInstance(File directory, Plugin pluginObject)
	throws MessageException {
		PluginConfig config = new PluginConfig(directory, pluginObject);
		config.normalize();
		return config;
	}
	
	private final Plugin plugin;
	private volatile File base;
	private volatile String error = null;
	/**
	 * Once set, verifyOkToEnable never recomputes error, so the first version verdict sticks for
	 * this instance.
	 */
	private volatile boolean didVerifyToEnable = false;
	/**
	 * Starts true, so a plug-in counts as enabled unless it is unchecked or an error has been
	 * recorded.
	 */
	private volatile boolean checked = true;
	
	public PluginConfig(File base, Plugin plugin) {
		this.base = base;
		this.plugin = plugin;
	}
	
	public final Plugin getPlugin() {
		return plugin;
	}
	
	@Override
	public final String getName() {
		return plugin.getName();
	}
	
	public final String getUniqueId() {
		return plugin.getUniqueId();
	}
	
	public final File getZipfile() {
		return plugin.getZipfile();
	}
	
	@Override
	public final File getRoot() {
		return plugin.getRoot();
	}
	
	public final File getBase() {
		return base;
	}
	
	public final void setBase(File base) {
		this.base = base;
		// Recomputing the root keeps base and root consistent after the base directory moves.
		plugin.setRoot(PluginFactory_.getPluginRoot(base));
	}
	
	@Override
	public final boolean isEnabled() {
		// Fills error lazily before it is read, so callers need not call verifyOkToEnable first.
		verifyOkToEnable();
		
		return error == null && isChecked();
	}
	
	public final boolean isChecked() {
		return checked;
	}
	
	public final void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public final String getDisabledReason() {
		return error;
	}
	
	public final String getVersion() {
		return SimpleProperties.loadString(plugin.getConfiguration(), "version");
	}
	
	@Override
	public final String toString() {
		return getName();
	}
	
	@Override
	public final boolean equals(Object other) {
		if (other instanceof PluginConfig)
			return getName().equals(((PluginConfig) other).getName());
		
		return false;
	}
	
	@Override
	public final int hashCode() {
		return getName().hashCode();
	}
	
	private final void verifyOkToInstall() {
		verifyOkToEnable();
		
		// A plug-in with classpath elements that was installed since the restart needs a restart.
		List<String> classpathElements = plugin.getClasspathElements();
		// If there are no classpath elements, or the name is not in installedSinceRestart, the
		// restart check is skipped and error keeps the version verdict.
		if (! classpathElements.isEmpty() && installedSinceRestart.contains(getName())) {
			String newVersionString = newVersion.get(getName());
			
			// Only reached when the name is in installedSinceRestart; a null map entry for that
			// name counts as empty.
			if (StringUtils.isEmpty(newVersionString) || newVersionString.equals(getVersion()))
				error = "Requires restart";
		}
	}
	
	public final void verifyOkToEnable() {
		if (didVerifyToEnable == false) {
			didVerifyToEnable = true;
			error = getCantEnableError();
		}
	}
	
	/**
	 * Returns null when the server is within both bounds, because the defaults -1.0 and
	 * Double.MAX_VALUE can never fail. Example: with a current version of 5.2 and a minimum of 6.0
	 * and no name set, this gives "Requires upgrade to 6.0".
	 */
	private final String getCantEnableError() {
		Configuration config = plugin.getConfiguration();
		
		double currentVersion = ServerAdmin.TRACTION_SERVER_VERSION_ID;
		double minVersion = SimpleProperties.loadDouble(config, "min_traction_version", -1.0);
		
		if (minVersion > currentVersion) {
			String minName = SimpleProperties.loadString(config, "min_traction_version_name");
			if (StringUtils.isBlank(minName))
				minName = String.valueOf(minVersion);
			
			return "Requires upgrade to " + minName;
		}
		
		// The maximum is checked only after the minimum passes, so at most one reason is returned.
		double maxVersion = SimpleProperties.loadDouble(config, "max_traction_version", Double.MAX_VALUE);
		
		if (maxVersion < currentVersion) {
			String maxName = SimpleProperties.loadString(config, "max_traction_version_name");
			if (StringUtils.isBlank(maxName))
				maxName = String.valueOf(maxVersion);
			
			return "Not compatible since " + maxName;
		}
		
		return null;
	}
	
	public final boolean install(File installed) throws IOException {
		verifyOkToInstall();
		
		// This comes after verifyOkToInstall, so a restart requirement makes install return false
		// without touching the disk.
		if (isEnabled()) {
			File zipfile = plugin.getZipfile();
			File base = getBase();
			
			// The old unpacked directory is deleted before extracting, so stale files from a
			// previous version are not left behind.
			if (base != null && base.exists())
				JavaFileUtil.nuke(base);
			
			File plugins = PluginFactory_.getPluginsRootForInstallation();
			File newroot = PluginFactory_.extract(zipfile, plugins);
			
			Debug.logImportantInfo("The plug-in " + getName() + " has been successfully installed (" + newroot + ").");
			File newzip = new File(installed, zipfile.getName());
			
			// A failed move is only logged, and the plugin then keeps pointing at the original
			// zip, but install still returns true.
			try {
				JavaFileUtil.move(zipfile, newzip);
				plugin.setZipfile(newzip);
			} catch (IOException e) {
				Debug.logError(e, "Failed to move the plug-in package from " + zipfile + " to " + newzip);
			}
			plugin.setRoot(newroot);
			return true;
		}
		
		return false;
	}
	
	public final void uninstall(StringBuilder output) {
		// Each deletion appends a line ending in "<br>" only when its file exists, so an
		// already-removed plug-in yields just the final message.
		deleteRoot(output);
		deleteZipfile(output);
		output.append(plugin.getDisplayName()).append(" successfully uninstalled.");
	}
	
	/**
	 * The steps run in order: first the zip, then the base directory, then the root.
	 */
	private final void normalize() throws MessageException {
		// The zip file should have the same name as the plug-in.
		String pluginName = getName();
		File zipfile = plugin.getZipfile();
		
		if (zipfile != null) {
			String zipfileName = JavaFileUtil.stripExtension(zipfile.getName());
			
			if (! pluginName.equals(zipfileName)) {
				File newZipfile = new File(zipfile.getParent(), pluginName + ".zip");
				
				try {
					if (JavaFileUtil.move(zipfile, newZipfile)) {
						plugin.setZipfile(newZipfile);
						
						// Restart tracking is rekeyed to the plug-in name, but only when the old
						// zip stem had been recorded.
						if (installedSinceRestart.remove(zipfileName))
							installedSinceRestart.add(pluginName);
					}
				} catch (IOException e) {
					Debug.logError(e, "Failed to relocate plug-in ZIP file " + zipfile + " -> " + newZipfile);
				}
			}
		}
		
		// The base directory should have the plugin's name.
		File base = getBase();
		// This holds the name from before any rename, and the root check below compares against
		// it.
		String baseName = base.getName();
		
		if (! pluginName.equals(baseName)) {
			File newBase = new File(base.getParent(), pluginName);
			
			try {
				JavaFileUtil.move(base, newBase);
			} catch (IOException e) {
				throw new MessageException("Failed to relocate plug-in package " + base + " -> " + newBase, e);
			}
			
			setBase(newBase);
		}
		
		// If the root is a different directory named like the base, move its contents up into the base.
		String rootName = getRoot().getName();
		String basePath = getBase().getPath();
		String rootPath = getRoot().getPath();
		
		// Folding happens only when the root has the base's old name but a different path, such as
		// a root foo nested inside base foo.
		if (baseName.equals(rootName) && ! basePath.equals(rootPath)) {
			if (collapse(getBase(), getRoot()))
				plugin.setRoot(getBase());
		}
	}
	
	/*
	 * Moves the children of the root up into base and deletes the base's previous children.
	 */
	private static final boolean collapse(File base, File root) {
		// The lists are taken before any move. If either listing fails, or any name occurs in
		// both, nothing is changed on disk.
		File[] baseChildren = base.listFiles();
		File[] rootChildren = root.listFiles();
		
		if ((baseChildren == null) || (rootChildren == null))
			return false;
		
		// If there are any conflicts, don't collapse.
		for (File baseChild : baseChildren) {
			for (File rootChild : rootChildren) {
				if (baseChild.getName().equals(rootChild.getName()))
					return false;
			}
		}
		
		for (File rootChild : rootChildren) {
			File newRootChild = new File(base, rootChild.getName());
			
			try {
				// Failed moves are logged and skipped; the loop goes on and collapse still returns
				// true.
				JavaFileUtil.move(rootChild, newRootChild);
			} catch (IOException e) {
				Debug.logError(e, "Failed to relocate plug-in child " + rootChild + " -> " + newRootChild);
			}
		}
		
		// Uses the listing taken before the moves, so entries moved in survive while the base's
		// old entries, including an emptied nested root, are removed.
		for (File baseChild : baseChildren)
			JavaFileUtil.nuke(baseChild);
		
		return true;
	}
	
	private final void deleteRoot(StringBuilder output) {
		File root = plugin.getRoot();
		
		if ((root != null) && root.exists()) {
			JavaFileUtil.nuke(root);
			output.append(root.getPath()).append(" deleted.<br>");
		}
	}
	
	private final void deleteZipfile(StringBuilder output) {
		File zipfile = plugin.getZipfile();
		
		if ((zipfile != null) && zipfile.exists()) {
			// Whether the delete succeeded is recorded only in the log.
			if (zipfile.delete())
				Debug.logInfo(Debug.config, "Deleted plug-in zip file " + zipfile);
			else
				Debug.logInfo(Debug.config, "Failed to delete plug-in zip file " + zipfile);
			
			output.append(zipfile.getPath()).append(" deleted.<br>");
		}
	}
}
