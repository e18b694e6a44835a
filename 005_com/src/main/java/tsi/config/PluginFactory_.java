package tsi.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.CannotInitializeException;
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

import core.traction.Engine;
import core.traction.sdk.UserContext;

import java.io.File;
import java.io.IOException;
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

public final class PluginFactory_ extends AbstractConfiguredElementFactory implements PluginFactory
{
	private static final String PLUGIN_CONFIGURATION_FILE_NAME = "plugin.properties";

	public final static String PLUGINS_DIR = "plugins";

	public final static String PENDING_SUBDIR = "pending";

	public final static String INSTALLED_SUBDIR = "installed";

	/**
	 * Only the top-level "db" directory of a plugin root is skipped by mapdir; a nested directory
	 * named "db" is still mapped, because that check applies only when base is null.
	 */
	private static final boolean isUnmappedPath(final String path)
	{
		if("db".equals(path))
			return true;
		else
			return false;
	}

	private static final Object CACHED_LICENSE_EXPIRATION_EVENT_HANDLER = new Object()
	{
		@Subscribe
		public final void handleCachedLicenseExpirationEvent(final CachedLicenseExpirationEvent event)
		{
			// When the bootstrap is ready, its factory is the live one. Otherwise the factory from
			// ConfigurationManager is used, so both lists get rebuilt against the expired license
			// either way.
			final BootstrapConfiguration_ bootstrap =
				(BootstrapConfiguration_) BootstrapConfiguration.getInstanceIfReady();
			final PluginFactory_ plugins;

			if(bootstrap == null)
				plugins = ConfigurationManager.getPluginFactory();
			else
				plugins = (PluginFactory_) bootstrap.getPluginFactory();

			// Both lists are rebuilt from ConfigurationUtils.getPluginConfigs(), so this only
			// gives a useful result after init has called setPlugins.
			plugins.initLicenseIncompatiblePlugins();
			plugins.initLicenseEvalPlugins();
		}
	};

	static public final void initCachedLicenseExpirationListener()
	{
		ServerAdmin.events.register(CACHED_LICENSE_EXPIRATION_EVENT_HANDLER);
	}

	private static final String getPluginDisplayForListMessageHtml(final Plugin plugin)
	{
		return HtmlUtil.getLiteralText(getPluginDisplay(plugin));
	}

	/**
	 * Returns the plugin's "display name" followed by its actual name in parentheses.
	 *
	 * @param plugin  A Plugin for which to retrieve the plugin "display name".
	 *
	 * @return  The plugin "display name".
	 */
	static public final String getPluginDisplay(final Plugin plugin)
	{
		// For example, display name "Reports" and name "rpt" give "Reports (rpt)".
		return(plugin.getDisplayName() + " (" + plugin.getName() + ")");
	}

	static public final File getPluginConfigurationFile(final File pluginRoot)
	{
		return new File(pluginRoot,
			PLUGIN_CONFIGURATION_FILE_NAME
		);
	}

	static private final File getSettingsPluginsPending()
	{
		return Engine.config.getMappedSystemFile("settings/plugins/pending");
	}

	static private final File getSettingsPluginsInstalled()
	{
		return Engine.config.getMappedSystemFile("settings/plugins/installed");
	}

	/**
	 * Given a directory, either return it or its first subdirectory that is a plugin dir.
	 * Null is returned if the given base is neither a plugin dir nor has subdirectories
	 * that are plugin dirs.
	 *
	 * @param base the directory to test
	 * @return a plugin root.
	 */
	static final File getPluginRoot(final File base)
	{
		if(isPluginRoot(base))
			return base;

		// Children are searched depth first, and the first plugin root found wins. A null child
		// array means the base has no readable subdirectories.
		final File[] dirs = ConfigurationUtils.getDirectoryChildren(base);

		if(dirs != null)
		{
			for(final File dir: dirs)
			{
				final File root = getPluginRoot(dir);

				if(root != null)
					return root;
			}
		}

		return null;
	}

	/**
	 * True if the directory is a plugin directory. A directory is a plugin directory
	 * if it either contains plugin.properties or a 'config' subdirectory.
	 *
	 * @param dir the directory to test
	 * @return true if the directory qualifies as a plugin root.
	 */
	static private final boolean isPluginRoot(final File dir)
	{
		// Either plugin.properties or a "config" entry is enough. The "config" entry is only
		// tested with exists(), so a plain file with that name also counts.
		final File pp = getPluginConfigurationFile(dir),
			config;

		if(pp.exists())
			return true;

		config = new File(dir, "config");

		if(config.exists())
			return true;

		return false;
	}

	/**
	 * Extract a zip archive into the plugins directory, erasing
	 * the any existing directory of the same name as the zip,
	 * sans .zip extension.
	 *
	 * @param zipfile the zip to extract
	 * @param plugins the parent directory of the target directory.
	 * @return extract returns the new directory.
	 */
	static final File extract(final File zipfile, final File plugins)
		throws IOException
	{
		final File dest;

		try
		{
			// mkdirs() returns false when it fails, and that result is ignored here. Only a
			// SecurityException is turned into an IOException.
			plugins.mkdirs();
		}
		catch(final SecurityException e)
		{
			throw new IOException(e);
		}

		// For example, "foo.zip" is extracted into plugins/foo. Any earlier contents of that
		// directory are erased first, so files from an older version cannot survive.
		dest = new File(plugins, JavaFileUtil.stripExtension(zipfile.getName()));
		JavaFileUtil.nuke(dest);

		try
		{
			dest.mkdirs();
		}
		catch(final SecurityException e)
		{
			throw new IOException(e);
		}

		CompressionUtil.unzip(zipfile, dest);
		return dest;
	}

	private static final Set<CacheType> getPluginRelatedCaches()
	{
		// include all caches but these
		return
			EnumSet.complementOf(EnumSet.of(CacheType.USER_DIRECTORIES, CacheType.PRINCIPALS, CacheType.GC));
	}

	static public final void clearPluginRelatedCaches()
	{
		ServerAdmin.clearCaches(getPluginRelatedCaches());
	}

	/**
	 * @return default instance initialized
	 * from the "config" directory
	 */
	static public final PluginFactory_ createDefaultInstance()
	{
		PluginFactory_ factory = new PluginFactory_();
		factory.init("config");
		return factory;
	}

	private static final String getLicensePluginsMessageHtml( // returns html
		final List<Plugin> plugins,
		final String singularResourceName,
		final String pluralResourceName,
		final boolean isServerAdmin)
	{
		if(plugins.isEmpty())
			return null;

		StringBuilder message = new StringBuilder(75);

		// A space is always added after the list. When isServerAdmin is set, a second space comes
		// before the upgrade text.
		message.append(getListPluginsMessageHtml(plugins, singularResourceName, pluralResourceName)).append(' ');

		if(isServerAdmin)
			message.append(' ').append(getLicenseUpgradeMessageHtml());

		return message.toString();
	}

	private static final String getListPluginsMessageHtml(
		final List<Plugin> list,
		final String singularResourceName,
		final String pluralResourceName)
	{
		final int size;
		final List<Plugin> first;
		final Plugin last;

	    size = list.size();

	    // A list of one uses the singular resource. Otherwise every item except the last is joined
	    // with ", " as the first argument, and the last item is the second argument. Callers pass
	    // only non-empty lists.
	    if(size == 1)
	    	return i18n.core(singularResourceName,
	    		new String[] { getPluginDisplayForListMessageHtml(list.getFirst()) });

	    first = list.subList(0, size - 1);
	    last = list.get(size - 1);

		return i18n.core(pluralResourceName,
			new String[]
			{
				StringUtil.join(Iterables.transform(first, PluginFactory_::getPluginDisplayForListMessageHtml), ", "),
				getPluginDisplayForListMessageHtml(last)
			} );
	}

	private static final String getLicenseUpgradeMessageHtml()
	{
		final String contactAddress = i18n.core("license_contact_email_address");
		// The address is URL-encoded only in the mailto href. The visible link text is the raw
		// address.
		final String mailToLink = StringWriteUtil.getPrintedString(out ->
			HtmlUtil.printLink(out,
				"mailto:" + UrlUtil.urlEncodeUTF8(contactAddress),
				contactAddress,
				ImmutableMap.of()));

		return i18n.core("license_type_plugins_unsupported_message_upgrade_html", new String[] { mailToLink });
	}

	/** File Map to serve data from the plugins. */
	private final Map<String, String> filemap = new ConcurrentHashMap<String, String>();

	/**
	 * The plug-in instances that no longer work with the current license.
	 *
	 * This is computed and defined only shortly after the plug-ins themselves
	 * are defined (on a {@link #init(String)} call), so that it's cheap and
	 * correct to access this multiple times; be sure you don't check of this
	 * until the plug-ins are defined.
	 */
	private volatile List<Plugin> licenseIncompatiblePlugins;

	/**
	 * The enabled plug-in instances that are not licensed.
	 *
	 * This is computed and defined only shortly after the plug-ins themselves
	 * are defined (on a {@link #init(String)} call), so that it's cheap and
	 * correct to access this multiple times; be sure you don't check of this
	 * until the plug-ins are defined.
	 */
	private volatile List<Plugin> licenseEvalPlugins;

	/**
	 * The path of the config directory at time of initialization.
	 */
	private volatile String configDirectoryPath;

	/**
	 * Return the plugin by the given name or null if there is none.
	 */
	@Override
	public final Plugin getPlugin(final String name)
	{
		// Lookups go through ConfigurationUtils, not through a field here, so they reflect the
		// last list passed to setPlugins.
		final PluginConfig pConfig = ConfigurationUtils.getPluginConfig(name);

		return (pConfig == null) ? null : pConfig.getPlugin();
	}

	/**
	 * Returns all known plugins.
	 */
	@Override
	public final Plugin[] getPlugins()
	{
		List<Plugin> plugins = ConfigurationUtils.getPlugins();
		return plugins.toArray(new Plugin[plugins.size()]);
	}

	@Override
	public final boolean isEnabled(final Plugin plugin)
	{
		final PluginConfig config = ConfigurationUtils.getPluginConfig(plugin);

		return (config != null) && config.isEnabled();
	}

	@Override
	public final boolean isChecked(final Plugin plugin)
	{
		final PluginConfig config = ConfigurationUtils.getPluginConfig(plugin);

		return (config != null) && config.isChecked();
	}

	/**
	 * @return disabled reason or null if not present
	 */
	@Override
	public final String getDisabledReason(final Plugin plugin)
	{
		final PluginConfig config = ConfigurationUtils.getPluginConfig(plugin);

		return (config != null) ? config.getDisabledReason() : null;
	}

	private final File getConfigPluginsPending()
	{
		// This depends on configDirectoryPath, so it only gives a real path after init has set
		// that field.
		return new File(configDirectoryPath +
			File.separator + PLUGINS_DIR + File.separator + PENDING_SUBDIR);
	}

	private final File getConfigPluginsInstalled()
	{
		return new File(configDirectoryPath +
			File.separator + PLUGINS_DIR + File.separator + INSTALLED_SUBDIR);
	}

	public static final File getPluginsRootForInstallation()
	{
		final File home;

		home = Engine.config.getHome();

		// Without a home directory, the path is resolved relative to the working directory.
		if(home != null)
			return new File(home, PLUGINS_DIR);
		else
			return new File(PLUGINS_DIR);
	}

	/**
	 * Pass a pluginPackageZipFileName that will actually be valid for your OS
	 *
	 * @param pluginPackageZipFileName plugin zip upload file name
	 * @return returns a normalized, valid file name
	 */
	private static final String getValidPluginPackageZipFileName(final String pluginPackageZipFileName)
	{
		// keep only the last path element so the name cannot leave the pending directory
		return new File(StringUtil.collapseAndNormalizeWhitespace(pluginPackageZipFileName, true).
			replaceAll(" " , "")).getName();
	}

	/**
	 * Initialize from the given configDirectoryPath.
	 *
	 * @param configDirectoryPath directory path to read
	 * @exception CannotInitializeException thrown if there is a problem locating the path, reading the files, or converting the data.
	 */
	public final void init(final String configDirectoryPath) throws CannotInitializeException
	{
		// This must be set first, because the installPlugins call below resolves the config
		// pending and installed directories from it.
		this.configDirectoryPath = configDirectoryPath;

		final Set<PluginConfig> knownPlugins = new LinkedHashSet<PluginConfig>();
		GetProperty serverProps;
		final List<String> ordered = new ArrayList<String>(),
			unchecked = new ArrayList<String>();
		final List<PluginConfig> orderedPlugins;

		//
		// Handle plugins found in the config directory.
		//
		installPlugins(getConfigPluginsPending(), getConfigPluginsInstalled(), knownPlugins);

		//
		// Handle plugins found in the settings directory.
		//
		installPlugins(getSettingsPluginsPending(), getSettingsPluginsInstalled(), knownPlugins);

		// A relative "plugins" directory is scanned as well as the one under home. Both may
		// resolve to the same place, and then a plugin is only collapsed if PluginConfig equality
		// treats the two as the same.
		File rootPluginsDirectory = new File(PLUGINS_DIR);
		handlePluginsDirectory(rootPluginsDirectory, knownPlugins);

		File home = Engine.config.getHome();
		if (home != null) {
			handlePluginsDirectory(new File(home, PLUGINS_DIR), knownPlugins);
		}

		//
		// Preservation rules:
		//		1. put plugins in their saved order.
		//		2. put new plugins at the end.
		//

		serverProps = ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults();

		// gets saved order and saved unchecked plugin list
		SimpleProperties.loadList(serverProps, "plugins_ordered", ordered, 1);
		SimpleProperties.loadList(serverProps, "plugins_unchecked", unchecked, 1);

		// fix enabled properties
		for(final PluginConfig cur: knownPlugins)
		{
			// The result is discarded; this call is kept only for whatever side effect getPlugin
			// has.
			cur.getPlugin();
			// A plugin is checked unless its name is in the saved unchecked list.
			cur.setChecked(!unchecked.contains(cur.getName()));

			// file map based on enabled
			mapdirs(cur);
		}

		orderedPlugins = new ArrayList<PluginConfig>();

		// Names that are saved but no longer present are skipped. Each match is taken out of
		// knownPlugins, so the plugins left over are new ones, appended in discovery order.
		for (final String name : ordered)
		{
			final PluginConfig fromList;

			fromList = removeNamedPlugin(name, knownPlugins);

			if(fromList != null)
				orderedPlugins.add(fromList);
		}

		orderedPlugins.addAll(knownPlugins);
		ConfigurationUtils.setPlugins(orderedPlugins);

		// These must run after setPlugins, because both read the plugin list that was just stored.
		initLicenseIncompatiblePlugins();
		initLicenseEvalPlugins();
	}

	private final void initLicenseIncompatiblePlugins()
	{
		final ImmutableList.Builder<Plugin> builder = ImmutableList.builder();

		// Only a COMMUNITY license can mark plugins as incompatible. An enabled plugin counts as
		// incompatible unless its "community" property is absent, which defaults to true, or is
		// true.
		if(ServerAdmin.getLicenseInfo().getLicenseType() == CLicenseInfo.Type.COMMUNITY)
			for(final PluginConfig pluginConfig: ConfigurationUtils.getPluginConfigs())
				if(pluginConfig.isEnabled() &&
						!SimpleProperties.loadBoolean(pluginConfig.getPlugin().getConfiguration(),
								"community", true))
					builder.add(pluginConfig.getPlugin());

		licenseIncompatiblePlugins = builder.build();
	}

	private final void initLicenseEvalPlugins()
	{
		final ImmutableList.Builder<Plugin> builder = ImmutableList.builder();

		// The result of this call is discarded.
		ServerAdmin.getLicenseInfo().getOtherLicensedComponents();

		for(final PluginConfig pluginConfig: ConfigurationUtils.getPluginConfigs())
		{
			if(pluginConfig.isEnabled()) {
				Plugin plugin = pluginConfig.getPlugin();
				if(!plugin.isLicensed()) {
					builder.add(pluginConfig.getPlugin());
				}
			}
		}

		licenseEvalPlugins = builder.build();
	}

	private final void handlePluginsDirectory (File pluginsDir, Set<PluginConfig> knownPlugins) {
		pluginsDir.mkdirs();
		final File [] dirs = ConfigurationUtils.getDirectoryChildren(pluginsDir);
		// A null array means the directory could not be created or listed, so nothing is added.
		if(dirs == null)
			return;
		for(final File dir: dirs) {
			PluginConfig plugin = fromDirectory(dir, null);
			if(plugin != null) {
				knownPlugins.add(plugin);
			}
		}
	}

	private final PluginConfig removeNamedPlugin(final String name, final Collection<PluginConfig> plugins)
	{
		if(name != null && plugins != null)
			for(final PluginConfig cur: plugins)
				if(name.equals(cur.getName()))
				{
					// Removing the element and returning immediately keeps the for-each loop from
					// going on after the collection has changed.
					plugins.remove(cur);
					return cur;
				}

		return null;
	}

	/**
	 * Install the plugin zip packages found in pending into installed.
	 *
	 * @param pending where the zipfiles are.
	 * @param installed where the directories will be after installation.
	 * @param knownPlugins receives the plugins whose install call returned false.
	 */
	public final void installPlugins(final File pending, final File installed, final Set<PluginConfig> knownPlugins)
	{
		final File[] zipfiles;

		installed.mkdirs();

		// A missing pending directory is created, and since it cannot hold anything yet, the
		// method returns.
		if(pending.exists() == false)
		{
			pending.mkdirs();
			return;
		}

		zipfiles = ConfigurationUtils.getFileChildren(pending, "zip");

		for (File zipfile: zipfiles)
		{
			final PluginConfig plugin;

			try
			{
				plugin = fromZipfile(zipfile);
			}
			catch(final RuntimeException | IOException e)
			{
				Debug.logSevere(e, "Failed to install the plug-in from the archive package " + zipfile.getPath());
				continue;
			}

			if(plugin == null)
			{
				Debug.log.println("Could not extract a plugin configuration from " + zipfile);
				continue;
			}

			// The zip reference is rewritten to the one held by the plugin, which is the one used
			// in the log message below.
			zipfile = plugin.getZipfile();

			// The new version is recorded before the install is attempted, so it is stored even
			// when the install fails. A null version is stored as "".
			PluginConfig.newVersion.put(plugin.getName(), StringUtils.trimToEmpty(plugin.getVersion()));
			try
			{
				boolean result = plugin.install(installed);
				if(!result) {
					// Only plugins whose install returns false are added to knownPlugins.
					knownPlugins.add(plugin);
				}
			}
			catch(final IOException e)
			{
				Debug.logSevere(e, "Unexpected problem while installing " + plugin + " plugin (" + zipfile.getPath() + ")");
			}
		}
	}

	/**
	 * Save the plugin order and unchecked list.
	 *
	 * @param ordered the plugin order
	 * @param unchecked the unchecked plugins
	 * @param adminUserContext the user context used to write the server properties
	 */
	public final synchronized void setPluginLists(final ArrayList<String> ordered,
												  final ArrayList<String> unchecked,
												  final UserContext adminUserContext)
	{
		// Both lists are written in one read-write store, and nothing is persisted until
		// commitChanges runs.
		final PropStore sp = ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(adminUserContext);
		SimpleProperties.saveList(sp, "plugins_ordered", ordered, 1);
		SimpleProperties.saveList(sp, "plugins_unchecked", unchecked, 1);
		sp.commitChanges(null);
	}

	/**
	 * Returns the real path mapped for the given file path, or the path itself if it isn't mapped.
	 *
	 * @param filepath the path to map.
	 * @return the mapped path, or null if filepath is null.
	 */
	public final String getMappedFilepath(final String filepath)
	{
		if(filepath == null)
			return null;

		else
			return Objects.toString(filemap.get(filepath), filepath);
	}

	/**
	 * mapdirs adds the files of an enabled plugin to the file map.
	 *
	 * @param plugin the plugin whose root is mapped.
	 */
	private void mapdirs(final PluginConfig plugin)
	{
		if(plugin.isEnabled())
			mapdir(plugin.getRoot().getPath(), null, plugin.getRoot());
	}

	private final void mapdir(final String root, final String base, final File dir)
	{
		final File[] children = dir.listFiles();

		if(children == null)
			return;

		for(final File child: children)
		{
			// Paths are relative to the plugin root. Files lying directly in the root (base ==
			// null) are never mapped; only files inside subdirectories are.
			final String path = ((base != null) ? (base + File.separator) : "") + child.getName();

			if(child.isDirectory())
			{
				if((base != null) || !isUnmappedPath(child.getName()))
					mapdir(root, path, child);
			}
			else if(base != null)
			{
				filemap.put(path, root + File.separator + path);
				// For example, "js/a.js" also maps "js/a.jsmin" to the .js file when no a.jsmin
				// exists on disk.
				addJsminToJsMapping(path, root + File.separator + path);
			}
		}
	}

	/*
	 * Maps the ".jsmin" path of a .js file to the .js file itself when no
	 * minified file exists next to it.
	 */
	private final void addJsminToJsMapping(String srcpath, String realpath)
	{
		if(srcpath.endsWith(".js"))
		{
			File f = new File(realpath + "min");
			if(!f.exists())
			{
				filemap.put(srcpath + "min", realpath);
			}
		}
	}

	public final String uninstall(final String name, final boolean clearCaches)
	{
		final PluginConfig plugin = ConfigurationUtils.getPluginConfig(name);

		if(plugin != null)
		{
			// ret = string builder of errors
			final StringBuilder ret;

			ret = new StringBuilder();
			plugin.uninstall(ret);

			if(clearCaches)
				clearPluginRelatedCaches();

			// An empty error text becomes null, which means success.
			return StringUtils.trimToNull(ret.toString());
		}
		else
			return "Sorry, but a plugin named " + name + " could not be found and was not removed.";
	}

	/**
	 * Given an uploaded file, install it. We just pick it up on the next reboot.
	 */
	public final String install(final TempFile uploadedPluginPackage, final boolean clearCaches)
	{
		final String pluginPackageZipFileName;
		final File pendingPluginPackage;
		final String pluginPackageName;

		// Errored, missing or zero-byte uploads are rejected before anything is moved.
		if((uploadedPluginPackage.hadError() == false) && uploadedPluginPackage.exists() &&
				(uploadedPluginPackage.getByteSize() != 0))
		{
			try
			{
				pluginPackageZipFileName = getValidPluginPackageZipFileName(uploadedPluginPackage.getFilename());

				pendingPluginPackage = new File(getSettingsPluginsPending(), pluginPackageZipFileName);

				uploadedPluginPackage.move(pendingPluginPackage);

				pluginPackageName = JavaFileUtil.stripExtension(pluginPackageZipFileName);
				// The package name recorded here comes from the file name, not from the plugin's
				// "name" property.
				PluginConfig.installedSinceRestart.add(pluginPackageName);

				Debug.logImportantInfo("The plug-in " + pluginPackageName +
						" is pending (" + pendingPluginPackage + ").");

				if(clearCaches)
					clearPluginRelatedCaches();
			}
			catch(IOException | RuntimeException e)
			{
				Debug.logSevere(e, "An unexpected problem was encountered while installing the plug-in " + uploadedPluginPackage);
				return "Could not move the uploaded file to the plugins directory.";
			}
		}
		else
			return "Unable to find the plugin zip file or the plugin zip file is empty.";

		// Returning null means success.
		return null;
	}

	public final Plugin[] getEnabledPlugins()
	{
		final List<Plugin> plugins;
		final List<Plugin> plugins2;

		plugins = ConfigurationUtils.getPlugins();
		plugins2 = new ArrayList<Plugin>();

		for(Plugin plugin: plugins)
		{
			// If the plugin is enabled
			if(plugin.isEnabled())
				plugins2.add(plugin);
		}

		return plugins2.toArray(new Plugin[plugins2.size()]);
	}

	/**
	 * fromZipfile extracts the zip file next to itself and initializes a plugin
	 * from the extracted directory.
	 *
	 * @see #fromDirectory(File, File)
	 * @param zipfile the zipfile to extract.
	 * @return a new plugin or null.
	 */
	public final PluginConfig fromZipfile(final File zipfile) throws IOException
	{
		final File parent = zipfile.getParentFile();
		// The package is extracted into a sibling directory named after the zip without its
		// extension.
		final File dir = extract(zipfile, parent);
		return fromDirectory(dir, zipfile);
	}

	/**
	 * fromDirectory locates the plugin.properties file, reads it, and creates a plugin
	 * instance from the result.
	 *
	 * @param directory the directory to initialize from.
	 * @param zipfile the zip package of the plugin, or null to look it up among the installed packages.
	 * @return a plugin initialized from the given dir or null.
	 */
	public final PluginConfig fromDirectory(final File directory, File zipfile)
	{
		final File root;
		final File pluginDotProperties;
		Properties pluginProperties = null;

		root = getPluginRoot(directory);
		if(root == null)
			return null;

		pluginDotProperties = getPluginConfigurationFile(root);
		if(pluginDotProperties.exists())
		{
			// The properties are loaded using the directory's own name, even when the plugin root
			// is a nested subdirectory.
			pluginProperties = Engine.config.loadPluginDotProperties(directory.getName(), root);
		}

		if(pluginProperties == null)
			pluginProperties = new Properties();
		Plugin pluginObject = loader().createConfiguredElement(pluginDotProperties.getName(),
			pluginProperties, NormalConfigurationCreator.withNoDefaults(), SimplestInstanceParameters.withDefaultOptions(Plugin.class, Plugin.class));

		if(pluginObject == null) {
			return null;
		}

		pluginObject.setRoot(root);
		pluginObject.setZipfile(zipfile);

		String pluginName = pluginProperties.getProperty("name");

		// With no "name" property, the directory name is used. That name also selects the
		// installed zip below.
		if(pluginName == null)
			pluginName = directory.getName();

		pluginObject.updateConfiguration(new Configuration_(pluginName, pluginProperties));

		if(zipfile == null)
		{
			// Settings/plugins/installed is checked first, then config/plugins/installed. If
			// neither exists, the zip stays null.
			final String zipname = pluginName + ".zip";

			zipfile = new File(getSettingsPluginsInstalled(), zipname);
			if(!zipfile.exists()) {
				zipfile = new File(getConfigPluginsInstalled(), zipname);
				if(!zipfile.exists())
					zipfile = null;
			}

			pluginObject.setZipfile(zipfile);
		}

		try
		{
			return PluginConfig.createNormalizedInstance(directory, pluginObject);
		}
		catch(RuntimeException e)
		{
			Debug.logError(e, "Failed to create a PluginConfig for " + directory + " / " + pluginObject);
			return null;
		}
	}

	/**
	 * @return null if there are no plug-ins that are incompatible with the current
	 * license, or HTML-ish message text suitable for use in messages otherwise
	 */
	public final String getLicensePluginsIncompatibleMessageHtml(final boolean isServerAdmin)
	{
		// The same resource is passed for both singular and plural.
		return getLicensePluginsMessageHtml(licenseIncompatiblePlugins,
			"license_type_plugins_unsupported_message_basic_html",
			"license_type_plugins_unsupported_message_basic_html",
			isServerAdmin);
	}

	public final boolean hasUnlicensedPlugins(final boolean isServerAdmin)
	{
		// The isServerAdmin argument is ignored. This throws if called before init has filled the
		// list.
		if(licenseEvalPlugins.isEmpty())
			return false;
		else
			return true;
	}

	/**
	 * @return null if there are no enabled plug-ins that are unlicensed,
	 * or HTML-ish message text suitable for use in messages otherwise
	 */
	public final String getLicensePluginsEvalMessageHtml(final boolean isServerAdmin)
	{
		return getLicensePluginsMessageHtml(licenseEvalPlugins,
			"license_unlicensed_plugin_message_basic_html",
			"license_unlicensed_plugins_message_basic_html",
			isServerAdmin);
	}
}
