package tsi.config;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import tsi.admin.DbList;
import tsi.file.ParallelPathTranslator;
import tsi.sdk.settings.containers.ExportSetup;

/**
 * Configuration system for reading properties files, metadata (template)
 * properties files, and other files that can be formatted like properties
 * files, and for locating files including plugin-specific files.
 * If a "home" directory is used, a translator that maps files with their
 * built-in relative paths to the home directory is initialized along with it.
 *
 * <p>
 * <b>Load methods</b><br>
 * The file load methods return a map of file name to loaded properties
 * instance. To retrieve a single loaded instance, use {@link #loadFile} with
 * a simple name inside its folder, or call {@link #loadCumulativeProperties}.
 *
 * <p>
 * <b>Implementation details</b><br>
 * The {@link ConfigurationFormat} object does the actual parsing.
 */
public final class ConfigurationSystem {
	
	//
	// Mapped system files
	//
	
	/**
	 * Creates the translator that maps a file path to its mapped path in the
	 * home directory.
	 *
	 * @param homeDir home directory
	 *
	 * @return translator
	 */
	private static final ParallelPathTranslator createMappedPaths(final File homeDir) {
		final ParallelPathTranslator translator = new ParallelPathTranslator(homeDir);
		
		// File rules map a single path into the home tree; the directory tree rules below map
		// everything under a directory.
		translator.addFileRule("Traction.properties");
		translator.addFileRule("lib/Traction.lic");
		translator.addDirectoryTreeRule("logs");
		translator.addFileRule("index.html");
		translator.addFileRule("favicon.ico");
		translator.addFileRule("robots.txt");
		translator.addFileRule("sitemap.xml");
		
		// configuration
		translator.addDirectoryFileNameRule(
				DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH,
				FileTemplate_.getGeneratedElementFileNamePattern(
						null, "properties"));
		
		translator.addDirectoryFileNameRule(
				FileTemplateFactory_.getDefaultSkinColorStylesheetDirectoryPath(
						"block"),
				FileTemplate_.getGeneratedElementFileNamePattern(
						"block", "css"));
		translator.addDirectoryFileNameRule(
				FileTemplateFactory_.getDefaultSkinColorStylesheetDirectoryPath(
						"proteus"),
				FileTemplate_.getGeneratedElementFileNamePattern(
						"proteus", "css"));
		
		translator.addDirectoryFileNameRule(
				UserDirectoryFactory.getDirectoriesDir("config"),
				FileTemplate_.getGeneratedElementFileNamePattern(
						null, ConfigurationFile.PROPERTIES.getExtension()));
		translator.addDirectoryFileNameRule(
				ExportSetup.getDefaultExportOutputTemplatesDirectoryPath("config"),
				FileTemplate_.getGeneratedElementFileNamePattern(
						null, "save"));
		translator.addDirectoryFileNameRule(
				ProjectTemplateFactory_.getTemplatesDirectoryPath("config"),
				FileTemplate_.getGeneratedElementFileNamePattern(
						null, ConfigurationFile.PROPERTIES.getExtension()));
		translator.addDirectoryFileNameRule(
				TokenFactory.getHtmlTokenRenderersDirectoryPath("config"),
				FileTemplate_.getGeneratedElementFileNamePattern(
						null, ConfigurationFile.PROPERTIES.getExtension()));
		translator.addDirectoryFileNameRule(
				TransformerFactory_.getTransformersDirectoryPath("config"),
				FileTemplate_.getGeneratedElementFileNamePattern(
						null, ConfigurationFile.PROPERTIES.getExtension()));
		
		// settings
		translator.addDirectoryTreeRule("settings");
		translator.addDirectoryTreeRule("pub");
		translator.addDirectoryTreeRule("share");
		
		return translator;
	}
	
	//
	// Source folders
	//
	
	private static final class PluginDotPropertiesOnlyPluginFolder
			implements PluginFolder {
		private final String pluginName;
		private final File pluginRoot;
		
		private PluginDotPropertiesOnlyPluginFolder(
				final String pluginName,
				final File pluginRoot) {
			this.pluginName = pluginName;
			this.pluginRoot = pluginRoot;
		}
		
		@Override
		public final boolean isEnabled() {
			return true;
		}
		@Override
		public final String getName() {
			return pluginName;
		}
		@Override
		public final File getRoot() {
			return pluginRoot;
		}
	}
	
	private final class RootFolder implements PluginFolder {
		@Override
		public final boolean isEnabled() {
			return true;
		}
		@Override
		public final String getName() {
			return null;
		}
		@Override
		public final File getRoot() {
			return root;
		}
		
		@Override
		public final boolean matchesScope(
				final ConfigurationSearchScope scope,
				final ConfigurationFolder folder) {
			
			switch (scope) {
			// With this scope the root folder takes part only while no home is set, so home, when
			// present, replaces root rather than being added on top of it.
			case HOME_IF_SET_ROOT_OTHERWISE:
				if (home == null) {
					return true;
				}
				return false;
			default:
				return true;
			}
		}
	}
	
	private class HomeFolder implements PluginFolder {
		@Override
		public final boolean isEnabled() {
			return true;
		}
		@Override
		public final String getName() {
			return null;
		}
		@Override
		public final File getRoot() {
			// The field is copied to a local because it is volatile, so the null check and the use
			// read the same value.
			final Home home = ConfigurationSystem.this.home;
			if (home == null) {
				// A HomeFolder is only inserted after home is set, so this guards against use
				// outside that order.
				throw new IllegalStateException();
			}
			return home.dir;
		}
		
		@Override
		public final boolean matchesScope(
				final ConfigurationSearchScope scope,
				final ConfigurationFolder folder) {
			
			switch (scope) {
			// Home takes part in every scope except the root-only one, which restricts lookups to
			// the root folder.
			case ROOT_ONLY:
				return false;
			default:
				return true;
			}
		}
	}
	
	//
	// Class
	//
	
	/**
	 * Creates the default instance. Support for text properties files as
	 * well as Json files is included in its format.
	 *
	 * @return the instance
	 */
	public static ConfigurationSystem createDefaultInstance() {
		final ConfigurationSystem sys = new ConfigurationSystem(
				new MultiFormat(
						new PropertiesFileFormat(),
						new JsonFormat()));
		sys.setErrorStream(Debug.err);
		// A null root means lookups resolve relative to the current working directory.
		sys.setRoot(null); // explicitly
		return sys;
	}
	
	/**
	 * Creates an instance with the given format.
	 *
	 * @param format format
	 * @return the new instance
	 */
	public static ConfigurationSystem createCustomInstance(
			final ConfigurationFormat format) {
		
		return new ConfigurationSystem(format);
	}
	
	private volatile ConfigurationFormat format;
	
	private volatile ArrayList<PluginFolder> plugins;
	
	private volatile PrintWriter errorStream;
	
	private volatile File root;
	
	private volatile Home home;
	
	/**
	 * Constructor
	 *
	 * @param format format
	 */
	private ConfigurationSystem(final ConfigurationFormat format) {
		this.format = format;
		// The list passed in is empty, so the result holds only the RootFolder, because home is
		// still null at construction.
		setPlugins(new ArrayList<>()); // with root
	}
	
	public void reportTiming() {
		this.format.reportTiming();
	}
	
	/**
	 * Set list of plugins that this instance will be checking, after the
	 * root folder and, if set, the home folder. The list must not be null.
	 *
	 * @param plugins plugin objects
	 */
	public void setPlugins(
			final List<? extends PluginFolder> plugins) {
		
		int extra;
		// The home check means a later setHome call changes the list layout; setHome rebuilds the
		// list itself, so callers never add root or home themselves.
		if (home != null) {
			extra = 2; // home + root
		} else {
			extra = 1; // root
		}
		this.plugins = new ArrayList<PluginFolder>(plugins.size() + extra);
		// Root is always first and therefore lowest precedence. Loading walks the list forward,
		// later entries overriding earlier ones, and findFile walks it backwards, so both rely on
		// this order.
		this.plugins.add(new RootFolder());
		if (home != null) {
			this.plugins.add(new HomeFolder());
		}
		if (!plugins.isEmpty()) {
			this.plugins.addAll(plugins);
		}
	}
	
	/**
	 * Set root directory for all lookups, or null for the current working
	 * directory. Only the lowest-precedence source is thus set.
	 *
	 * @param root root
	 */
	public void setRoot(final File root) {
		this.root = root;
	}
	
	/**
	 * Retrieve root directory set by {@link #setRoot}.
	 *
	 * @return root directory, or null
	 */
	protected File getRoot() {
		return this.root;
	}
	
	/**
	 * Set an optional stream to print errors to, such as
	 * {@link com.bralatix.sdk.util.log.Debug#err}
	 *
	 * @param errorStream the error stream
	 *
	 * @see ConfigurationFormat#setErrorStream
	 */
	public void setErrorStream(final PrintWriter errorStream) {
		this.errorStream = errorStream;
		this.format.setErrorStream(errorStream);
	}
	
	//
	// Loading
	//
	
	/**
	 * Load properties files under the given folder using the plugins set on
	 * this instance.
	 *
	 * @param folder folder
	 * @return map of property file name to properties
	 *
	 * @see #loadPropertiesFiles(String,ConfigurationSearchScope)
	 */
	public Map<String,Properties> loadPropertiesFiles(
			final String folder) {
		
		return this.loadPropertiesFiles(folder, ConfigurationSearchScope.ROOT_ONLY);
	}
	
	/**
	 * @see #loadFiles
	 */
	public Map<String,Properties> loadPropertiesFiles(
			final String folder,
			final ConfigurationSearchScope scope) {
		
		return this.loadFiles(folder, ConfigurationFile.PROPERTIES, scope);
	}
	
	/**
	 * Load metadata (template) files under the given folder using the
	 * plugins set on this instance.
	 *
	 * @param folder folder name
	 * @return map of property file name to properties for each found file
	 */
	public Map<String,Properties> loadTemplateFiles(final String folder) {
		return this.loadFiles(folder, ConfigurationFile.TEMPLATE, ConfigurationSearchScope.ROOT_ONLY);
	}
	
	/**
	 * Load files of the given extension under the given folder using the
	 * plugins set on this instance.
	 *
	 * @param folder folder
	 * @param suffix suffix
	 * @return map of property file name to properties for each found file
	 *
	 * @see #loadFiles(String,ConfigurationFile.Extension,ConfigurationSearchScope)
	 */
	public Map<String,Properties> loadFiles(
			final String folder,
			final ConfigurationFile.Extension suffix) {
		
		return this.loadFiles(folder, suffix, ConfigurationSearchScope.ROOT_ONLY);
	}
	
	/**
	 * Load files of the given extension under the given folder using the
	 * plugins set on this instance.
	 *
	 * @param folderPath folder path
	 * @param extension file extension
	 * @param scope search scope
	 * @return map of file name to properties for each found file
	 *
	 * @see #loadFiles(ConfigurationFolder,ConfigurationSearchScope)
	 */
	public Map<String,Properties> loadFiles(
			final String folderPath,
			final ConfigurationFile.Extension extension,
			final ConfigurationSearchScope scope) {
		
		return loadFiles(
				new ConfigurationFolder(folderPath, extension),
				scope);
	}
	
	/**
	 * Load files of the given folder using the plugins set on this instance.
	 * Inherited properties are applied and disabled files are removed.
	 *
	 * @param folder folder
	 * @param scope search scope
	 * @return map of file name to properties of found files
	 *
	 * @see #loadFiles(String,ConfigurationFile.Extension,ConfigurationSearchScope)
	 * @see #loadFile
	 */
	public Map<String,Properties> loadFiles(
			final ConfigurationFolder folder,
			final ConfigurationSearchScope scope) {
		
		final Map<String,Properties> map = new HashMap<String,Properties>();
		// Each candidate writes into the same map in list order, so a file name found in several
		// folders ends up with the properties of the last candidate, that is the
		// highest-precedence one.
		this.getCandidatePlugins(scope, folder).forEach(
				(plugin) -> this.format.getAllProperties(
						plugin,
						folder,
						map));
		
		// Inheritance runs only after every folder is loaded, so a file can inherit from one
		// defined in any candidate folder. Parents are read from the same map while children are
		// filled in, so keys copied into a parent earlier in this loop can reach its children.
		map.forEach((name, props) -> {
			this.applyInheritsAny(name, props, map);
		});
		
		// remove disabled
		map.entrySet().removeIf(e -> this.isDisabled(e.getValue()));
		
		return map;
	}
	
	/**
	 * Load unique properties file with the given name.
	 *
	 * @param name name
	 * @return properties, or null for not found
	 */
	public Properties loadFile(final String name) {
		return loadFile(name, ConfigurationSearchScope.ROOT_ONLY);
	}
	
	/**
	 * Load unique properties file with the given name.
	 *
	 * @param name name
	 * @param scope search scope
	 * @return properties, or null for not found
	 *
	 * @see #loadFiles(String,ConfigurationFile.Extension,ConfigurationSearchScope)
	 */
	public Properties loadFile(
			final String name,
			final ConfigurationSearchScope scope) {
		
		return loadFile(new ConfigurationFile(name), scope);
	}
	
	/**
	 * Load unique file.
	 *
	 * @param file file
	 * @param scope search scope
	 * @return properties, or null for not found
	 *
	 * @see #loadFiles(ConfigurationFolder,ConfigurationSearchScope)
	 */
	public Properties loadFile(
			final ConfigurationFile file,
			final ConfigurationSearchScope scope) {
		
		// loads the whole folder so that inheritance is applied
		final Map<String,Properties> map = loadFiles(
				file.getFolder(),
				scope);
		
		return map.get(file.getName());
	}
	
	/**
	 * Load and cumulate the properties of the given file from all candidate
	 * plugins.
	 *
	 * @param name name
	 * @return properties, possibly empty
	 */
	public Properties loadCumulativeProperties(final String name) {
		return this.loadCumulativeProperties(name, ConfigurationSearchScope.ROOT_ONLY);
	}
	
	/**
	 * Load and cumulate the properties of the given file from all candidate
	 * plugins.
	 *
	 * @param name name
	 * @param scope search scope
	 * @return properties, possibly empty
	 */
	public Properties loadCumulativeProperties(
			final String name,
			final ConfigurationSearchScope scope) {
		
		return loadCumulativeProperties(
				new ConfigurationFile(name),
				scope);
	}
	
	/**
	 * Load and cumulate the properties of the given file from all candidate
	 * plugins, later plugins overriding earlier ones. Normal metadata
	 * properties are removed from the result.
	 *
	 * @param file file
	 * @param scope search scope
	 * @return properties, possibly empty
	 */
	public Properties loadCumulativeProperties(final ConfigurationFile file,
			final ConfigurationSearchScope scope) {
		
		final Properties ret = new Properties();
		this.getCandidatePlugins(scope, file.getFolder()).forEach(
				(plugin) -> {
					final Properties properties = format.getProperties(plugin, file);
					if (properties != null) { // perhaps not found
						ret.putAll(properties);
					}
				});
		
		// Cumulation does no inheritance. Later candidates overwrite earlier ones key by key, and
		// the remaining metadata properties are removed at the end.
		SpecialConfigurationProperty.removeNormalMetaDataProperties(ret);
		return ret;
	}
	
	/**
	 * Loads a plugin's configuration properties file.
	 *
	 * @param pluginName plugin name
	 * @param pluginRoot plugin root directory
	 * @return the properties
	 */
	public Properties loadPluginDotProperties(
			final String pluginName,
			final File pluginRoot) {
		
		// A fresh text properties parser is used here, so plugin.properties is always read as a
		// properties file, whatever format this instance was built with.
		return new PropertiesFileFormat().newProperties(
				new PluginDotPropertiesOnlyPluginFolder(pluginName, pluginRoot),
				PluginFactory_.getPluginConfigurationFile(pluginRoot).toPath());
	}
	
	/**
	 * Loads only the specified configuration properties file. If a mixed form
	 * is required instead, one could call this function and
	 * {@link #loadCumulativeProperties(String) }, and use
	 * {@link Properties#entrySet()} with a lookup for each deep key.
	 *
	 * @param file file
	 * @return the properties
	 */
	public Properties loadSpecificProperties(final File file) {
		// A null plugin folder is passed, so the result is not tied to any plugin source.
		return new PropertiesFileFormat().newProperties(null, file.toPath());
	}
	
	//
	// Finding files
	//
	
	/**
	 * Finds the file with the given path in the highest-precedence folder
	 * that contains it.
	 *
	 * @param path path
	 * @return file exists, or null
	 *
	 * @see #findFile(String,ConfigurationSearchScope)
	 */
	public File findFile(final String path) {
		return this.findFile(path, ConfigurationSearchScope.ROOT_ONLY);
	}
	
	/**
	 * Find file, searching folders from the last (highest precedence) to the
	 * first.
	 *
	 * @param path folder path
	 * @param scope search scope
	 * @return file exists, or null
	 *
	 * @see #findFile(String)
	 */
	public File findFile(
			final String path,
			final ConfigurationSearchScope scope) {
		
		final ConfigurationFolder folder = new ConfigurationFile(path).getFolder();
		// The search starts past the last element and walks backwards, so the first existing match
		// is the one from the highest-precedence folder.
		for (final ListIterator<PluginFolder> iter =
				this.plugins.listIterator(this.plugins.size());
				iter.hasPrevious();) {
			final PluginFolder pf = iter.previous();
			if (pf.isEnabled() && pf.matchesScope(
					scope,
					folder
					)) {
				// The path is resolved against each folder's root; for the root folder a null root
				// gives a path relative to the working directory.
				final File cur = new File(pf.getRoot(), path);
				if (cur.exists()) {
					return cur;
				}
			}
		}
		
		return null;
	}
	
	private void applyInheritsAny(
			final String name,
			final Properties props,
			final Map<String,Properties> map) {
		
		final String inherits =
				props.getProperty(SpecialConfigurationProperty.INHERITS.key);
		this.applyInheritsAny(
				inherits, props, map, new HashSet<String>(Collections.singleton(name)));
	}
	
	private void applyInheritsAny(
			final String inherits,
			final Properties props,
			final Map<String,Properties> map,
			final Set<String> skip) {
		
		if (inherits != null) {
			if (!skip.contains(inherits)) {
				final Properties parent = map.get(inherits);
				if (parent != null) {
					// Keys already present in the child win; a missing key takes the nearest
					// ancestor's value, because the chain is walked from the closest parent
					// outward.
					parent.forEach((key,value) -> {
						if (props.get(key) == null) {
							// only fill in keys not already set
							props.put(key, value);
						}
					});
					// The skip set holds every parent already applied for this one file. A name
					// seen twice means a cycle, such as a inherits b and b inherits a; the walk
					// stops there and, with an error stream, logs it instead of recursing forever.
					skip.add(inherits);
					final String inherits2 =
							parent.getProperty(SpecialConfigurationProperty.INHERITS.key);
					// The grandparent name is read from the parent itself, not from the child,
					// whose inherits key was not overwritten because the child already had one.
					this.applyInheritsAny(
							inherits2, props, map, skip);
				} else { // parent not found
					// A missing parent is only logged, not thrown, so the child keeps its own keys
					// and the rest of the folder still loads.
					if (this.errorStream != null) {
						this.errorStream.println(SpecialConfigurationProperty.INHERITS.key
								+ "=" + inherits + " not found for "
								+ props.getProperty(SpecialConfigurationProperty.FILEPATH.key));
					}
				}
			} else { // skip
				if (this.errorStream != null) {
					// inheritance cycle
					this.errorStream.println(SpecialConfigurationProperty.INHERITS.key
							+ "=" + inherits + " cycle found for "
							+ props.getProperty(SpecialConfigurationProperty.FILEPATH.key)
							+ " saw " + skip);
				}
			}
		}
	}
	
	private boolean isDisabled(final Properties props) {
		// A missing "enabled" key counts as enabled through the default of true; a null properties
		// object is never treated as disabled.
		return (props != null && !NativeTypeConversion.string2boolean(
				props.getProperty("enabled"),
				true));
	}
	
	private final Stream<PluginFolder> getCandidatePlugins(
			final ConfigurationSearchScope scope,
			final ConfigurationFolder folder) {
		
		return this.plugins.stream()
				.filter((pf) -> pf.matchesScope(scope, folder))
				.filter(PluginFolder::isEnabled);
	}
	
	//
	// internal mapped home directory system
	//
	
	/**
	 * Sets the home directory. The existing plugin list is re-set so that it
	 * includes the home folder.
	 *
	 * <p>
	 * This function may only be called once. If the home directory is the
	 * same as the working directory, it is ignored.
	 *
	 * <p>
	 * The following requirements apply to the directory if it exists:
	 * <ul>
	 * <li>It is a directory</li>
	 * <li>It can be written to</li>
	 * </ul>
	 * 
	 * @param homeDirectory home directory
	 * @param forService true if the application using the home directory
	 * is a service, which prints its own startup message
	 *
	 * @throws NullPointerException if homeDirectory is null
	 * @throws IllegalStateException if home directory initialized any time
	 * before this method call
	 * @throws IllegalArgumentException if the home directory is an invalid
	 * path
	 */
	public final void setHome(
			final File homeDirectory,
			final boolean forService)
			throws
			NullPointerException,
			IllegalStateException,
			IllegalArgumentException {
		
		// preliminary checks before processing
		
		if (this.home != null) {
			throw new IllegalStateException(
					"Home directory already initialized.");
		}
		
		Objects.requireNonNull(homeDirectory);
		
		// A home directory that does not exist yet is accepted; only an existing path is checked
		// for being a writable directory.
		if (homeDirectory.exists()) {
			if (!homeDirectory.isDirectory()) {
				throw new IllegalArgumentException(
						homeDirectory + " exists but is not a directory.");
			} else if (!homeDirectory.canWrite()) {
				throw new IllegalArgumentException(
						homeDirectory + " exists but the system cannot write"
						+ " to it.");
			}
		}
		
		final File workingDirCanonical =
				Engine.env.getWorkingDirectoryCanonical();
		final File homeDirCanonical; 
		
		try {
			homeDirCanonical = homeDirectory.getCanonicalFile();
			
			// A home equal to the working directory is ignored, so the instance keeps running
			// without home mapping. A later setHome call is still allowed, because home stays
			// null.
			if (workingDirCanonical.equals(homeDirCanonical)) {
				System.err.println(
						"Ignoring the specified home directory which was"
						+ " the same as the working directory ("
						+ workingDirCanonical + ").");
				return;
			}
		} catch (final IOException e) {
			// Canonicalization touches the filesystem and may fail; this is reported as an invalid
			// path argument.
			throw new IllegalArgumentException(
					"Failed to canonicalize home or working directory.", e);
		}
		
		// processing
		
		useHome(new Home(
				homeDirectory,
				homeDirCanonical,
				createMappedPaths(homeDirectory),
				FileUtil.isOrIsDescendantForCanonicalFiles(
						workingDirCanonical, homeDirCanonical)),
				forService);
	}
	
	/**
	 * Applies the home object and notifies.
	 *
	 * @param home home object
	 * @param forService true if for a service
	 */
	private final void useHome(final Home home, final boolean forService) {
		// Home must be assigned before setPlugins runs, because setPlugins decides whether to
		// insert a HomeFolder by reading this field.
		this.home = home;
		
		// Services print their message later through printServiceStartupMessage, so only other
		// applications print it here.
		if (!forService) {
			System.err.println(home.getLogMessageForOther());
		}
		// else, services print their message via printServiceStartupMessage
		
		// rebuild the list without the old root entry so that root and home
		// are inserted at its start
		setPlugins(this.plugins.subList(1, this.plugins.size()));
	}
	
	/**
	 * Prints the service startup message if a home directory is used.
	 */
	public final void printServiceStartupMessage() {
		final Home usingHome = this.home;
		if (usingHome != null) {
			Debug.err.println(usingHome.getLogMessageForService());
		}
	}
	
	/**
	 * Returns the home directory, if it is initialized.
	 *
	 * @return home directory, or null for not initialized
	 */
	public final File getHome() {
		if (this.home == null) {
			return null;
		} else {
			return this.home.dir;
		}
	}
	
	/**
	 * Returns whether the home directory is contained inside the working
	 * directory. If no home directory has been initialized, false is
	 * returned.
	 *
	 * @return true iff the home directory is inside the working directory
	 */
	public final boolean isHomeDescendantOfWorkingDirectory() {
		if (this.home == null) {
			return false;
		} else {
			return this.home.workingDirectoryDescendant;
		}
	}
	
	/**
	 * For any file, returns the specified file's path relative to the home
	 * directory, or null if there is none. The file argument may be null: such
	 * arguments are handled.
	 *
	 * @param file file, or null
	 * @return path of the file relative to home path, or null
	 */
	public final String getHomeRelativePath(final File file) {
		if (this.home == null || file == null) {
			return null;
		} else {
			return this.home.getRelativePath(file);
		}
	}
	
	/**
	 * Returns the file at the specified path, resolved against the home
	 * directory if one is set and the path is relative.
	 *
	 * @param path path
	 * @return file, or null for a null path
	 */
	public final File getFileOrHomeDirectoryRelativeFile(final String path) {
		if (path == null) {
			return null;
		}
		final File file = new File(path);
		// Absolute paths are never redirected; relative ones are resolved against home only while
		// home is set.
		if (this.home == null || file.isAbsolute()) {
			return file;
		}
		return new File(this.home.dir, path);
	}
	
	/**
	 * Gets the file for the specified platform-independent path in the mapped
	 * system (i.e. home directory if it exists, or the primary working
	 * directory path otherwise).
	 *
	 * @param path platform-independent path
	 * @return file
	 */
	public final File getMappedSystemFile(final String path) {
		return new File(FileUtil.platformSpecificPath(
				getMappedSystemPlatformIndependentFilePath(path)));
	}
	
	/**
	 * Translates the specified platform-independent path from the structures
	 * in the primary working directory to those in the home directory, if a
	 * home directory is set.
	 *
	 * @param path valid path
	 * @return translated path, or the path itself without a home directory
	 */
	public final String getMappedSystemPlatformIndependentFilePath(
			final String path) {
		
		if (this.home == null) {
			return path;
		} else {
			// Only paths matched by the rules in createMappedPaths are redirected by the
			// translator.
			return this.home.translator.getTranslatedPath(path);
		}
	}
	
	/**
	 * Contains directory information.
	 */
	private static final class Home {
		
		// file
		private final File dir;
		
		// filesystem objects
		private final File dirCanonical;
		private final ParallelPathTranslator translator;
		
		// info
		private final boolean workingDirectoryDescendant;
		
		/**
		 * Constructor
		 *
		 * @param dir directory
		 * @param dirCanonical canonical directory
		 * @param translator path translator into the directory
		 * @param workingDirectoryDescendant true iff directory is descendant
		 * of working directory
		 */
		private Home(
				final File dir,
				final File dirCanonical,
				final ParallelPathTranslator translator,
				final boolean workingDirectoryDescendant) {
			
			this.dir = dir;
			this.dirCanonical = dirCanonical;
			this.translator = translator;
			this.workingDirectoryDescendant = workingDirectoryDescendant;
		}
		
		@Override
		public final String toString() {
			return "home directory " + getLocationInfo();
		}
		
		/**
		 * Returns debug location information.
		 *
		 * @return string
		 */
		private final String getLocationInfo() {
			return FileUtil.getFileDebugString(this.dir, this.dirCanonical);
		}
		
		/**
		 * Returns the log message to use for non-service applications.
		 *
		 * @return message
		 */
		public final String getLogMessageForOther() {
			return "Set home directory to " + getLocationInfo() + ".";
		}
		
		/**
		 * Returns the log message to use for service applications.
		 *
		 * @return message
		 */
		public final String getLogMessageForService() {
			return "TeamPage service " + "home directory set to "
					+ this.getLocationInfo() + ".";
		}
		
		/**
		 * Returns the path of the specified file relative to the home directory,
		 * otherwise null. An argument with the same path as the home directory
		 * has "" returned. The argument must not be null.
		 *
		 * @param descendant descendant
		 * @return relative path
		 */
		public final String getRelativePath(final File descendant) {
			try {
				final String descendentPath = descendant.getCanonicalPath();
				final String thisPath = this.dirCanonical.getPath();
				// Only the home side is canonical already; the argument is canonicalized just
				// above so that symlinks and ".." segments cannot make a file look outside or
				// inside the home directory.
				if (descendentPath.startsWith(thisPath)) {
					final int thisPathLength = thisPath.length();
					final int descendantPathLength = descendentPath.length();
					if (descendantPathLength == thisPathLength) {
						return "";
					} else if (descendentPath.charAt(thisPathLength) != File.separatorChar) {
						// a sibling sharing the name prefix, not a descendant
						return null;
					} else {
						// The +1 skips the separator, so with home "/data/home" and file
						// "/data/home/a/b" the result is "a/b".
						return descendentPath.substring(thisPathLength + 1);
					}
				} else {
					return null;
				}
			} catch (IOException | SecurityException e) {
				return null;
			}
		}
	}
}
