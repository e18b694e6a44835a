/*
 * Locates, loads and merges configuration files across an ordered list of folders: a fixed root
 * folder first, then an optional home folder, then any added plugins. Loading is delegated to a
 * ConfigurationFormat that fills a name-to-properties map from each folder matching the search
 * scope. The map then gets inheritance and aliasing applied, and entries whose enabled property is
 * false are dropped. setHome installs the home folder once and rebuilds the folder list. The home
 * also supplies a path translator for mapped system files and home-relative path helpers. Problems
 * with inheritance and aliases go to an optional error stream.
 */
package tsi.config;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.ServerRootDirectoryUpdatedEvent;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tsi.admin.DbList;
import tsi.file.ParallelPathTranslator;
import tsi.sdk.settings.containers.ExportSetup;

public final class ConfigurationSystem
{
    /**
     * Used by every loadFiles and loadFile overload that takes no Options: the inherits property
     * is applied, but declared aliases do not become extra map entries.
     */
    public static final Options DEFAULT_OPTIONS = new Options()
    {
        @Override
        public final boolean supportsInheritance()
        {
            return true;
        }

        @Override
        public final boolean supportsAliasing()
        {
            return false;
        }
    };

    /**
     * logProblem fills the arguments as the folder path, the entry name, the value of the FILEPATH
     * property and the problem details, in that order.
     */
    static final MessageFormat PROBLEM_LOG_FORMAT = new MessageFormat(
            "There was a problem with the configuration {0}/{1} in {2}: {3}");
    /**
     * All reading of files goes through this format, which is also given the error stream and
     * asked to clear its caches.
     */
    private final ConfigurationFormat format;
    /**
     * Always replaced as a whole by setPlugins and never changed in place, so a reader sees a
     * complete list. Its order is the root folder, then the home folder when one is set, then the
     * extra plugins; loading and findAllFiles walk it in that order, and findFile walks it in
     * reverse.
     */
    private volatile ImmutableList<PluginFolder> plugins;
    private volatile PrintWriter errorStream;
    private volatile File root;
    /**
     * Null until setHome succeeds; setHome refuses to replace it once it is set, and nothing in
     * this class clears it.
     */
    private volatile Home home;

    public interface Options
    {
        /** Whether the inherits property of loaded files is applied. */
        public boolean supportsInheritance();

        /** Whether the aliases declared by loaded files are added as additional entries. */
        public boolean supportsAliasing();
    }

    /**
     * Combines the properties and JSON formats and sends errors to the debug error stream.
     * setRoot(null) still posts a root-updated event, carrying a null root.
     */
    public static ConfigurationSystem createDefaultInstance()
    {
        ConfigurationSystem sys =
                new ConfigurationSystem(new MultiFormat(PropertiesFileFormat.createInstance(), JsonFormat.createInstance()));
        sys.setErrorStream(Debug.err);
        sys.setRoot(null);
        return sys;
    }

    /**
     * Unlike the default instance, no error stream is set, so problem logging prints nothing until
     * setErrorStream is called, and setRoot is not called, so no root event is posted here.
     */
    public static ConfigurationSystem createCustomInstance(ConfigurationFormat preferredFormat)
    {
        return new ConfigurationSystem(preferredFormat);
    }

    /**
     * Keeps the home directory as it was given, alongside its canonical form; relative-path checks
     * use the canonical form, while HomeFolder and file resolution use the directory as given.
     */
    private static final class Home
    {
        private final File dir, dirCanonical;
        private final ParallelPathTranslator translator;
        private final boolean workingDirectoryDescendant;

        private Home(File dir, File dirCanonical, ParallelPathTranslator translator, boolean workingDirectoryDescendant)
        {
            this.dir = dir;
            this.dirCanonical = dirCanonical;
            this.translator = translator;
            this.workingDirectoryDescendant = workingDirectoryDescendant;
        }

        public final String toString()
        {
            return "home directory " + this.getLocationInfo();
        }

        private final String getLocationInfo()
        {
            return JavaFileUtil.getFileDebugString(this.dir, this.dirCanonical);
        }

        /** Gets a log message for use in the direct CLI case (non service). */
        public final String getLogMessageForOther()
        {
            return "Set home directory to " + this.getLocationInfo() + ".";
        }

        /** Gets a log message for use in service startup. */
        public final String getLogMessageForService()
        {
            return "TeamPage service home directory set to " + this.getLocationInfo() + ".";
        }

        /**
         * The path as given is tried first, and the canonical path only if that fails, so an
         * already canonical path needs no file-system call. A failure to canonicalize is logged as
         * a warning and gives null rather than an exception.
         */
        public final String getRelativePath(File file)
        {
            try
            {
                String relative = this.getRelativePath(file.getPath());
                if (relative != null)
                    return relative;
                return this.getRelativePath(file.getCanonicalPath());
            }
            catch (IOException | SecurityException e)
            {
                Debug.logWarning(Debug.file, e,
                        "Unexpected failure attempting to resolve a home relative path for " + file);
                return null;
            }
        }

        /**
         * Compares against the canonical home path. Example: with a home of /srv/h, the file path
         * /srv/h/lib/a.jar yields lib/a.jar, while /srv/h itself yields the empty string. The +1
         * skips the separator that follows the home prefix. A path outside the home gives null.
         */
        private final String getRelativePath(String filePath)
        {
            String dirCanonicalPath = this.dirCanonical.getPath();
            if (JavaFileUtil.isOrIsDescendantPath(dirCanonicalPath, filePath))
            {
                int dirCanonicalPathLength = dirCanonicalPath.length();
                int filePathLength = filePath.length();
                if (filePathLength == dirCanonicalPathLength)
                    return "";
                return filePath.substring(dirCanonicalPathLength + 1);
            }
            else
                return null;
        }
    }

    /**
     * Builds the translator stored in Home, which getMappedSystemPlatformIndependentFilePath uses.
     * It registers single-file rules, whole directory-tree rules, and directory rules limited to
     * names that pass a matcher, all relative to the home directory.
     */
    private static final ParallelPathTranslator createMappedPaths(File homeDir)
    {
        Predicate<String> propertiesFileNameMatcher = getGeneratedElementFileNameExtensionMatcher(ConfigurationFile.PROPERTIES
                .getExtension());
        ParallelPathTranslator translator = new ParallelPathTranslator(homeDir);
        translator.addFileRule("Traction.properties");
        translator.addFileRule("lib/Traction.lic");
        translator.addDirectoryTreeRule("logs");
        translator.addFileRule("index.html");
        translator.addFileRule("favicon.ico");
        translator.addFileRule("robots.txt");
        translator.addFileRule("sitemap.xml");
        // One matcher for generated .properties element names is shared by the journal
        // configuration directory and the config directories below.
        translator.addDirectoryFileNameRule(DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH, propertiesFileNameMatcher);
        translator.addDirectoryFileNameRule(FileTemplateFactory_.getDefaultSkinColorStylesheetDirectoryPath("block"),
                FileTemplate_.getGeneratedElementFileNameMatcher("block", "css"));
        translator.addDirectoryFileNameRule(FileTemplateFactory_.getDefaultSkinColorStylesheetDirectoryPath("proteus"),
                FileTemplate_.getGeneratedElementFileNameMatcher("proteus", "css"));
        translator.addDirectoryFileNameRule(UserDirectoryFactory.getDirectoriesDirectoryPath("config"),
                propertiesFileNameMatcher);
        // Export output templates are matched by the save extension instead of the properties
        // extension.
        translator.addDirectoryFileNameRule(
                ExportSetup.getDefaultExportOutputTemplatesDirectoryPath("config"),
                getGeneratedElementFileNameExtensionMatcher("save"));
        translator.addDirectoryFileNameRule(
                ProjectTemplateFactory_.getTemplatesDirectoryPath("config"),
                propertiesFileNameMatcher);
        translator.addDirectoryFileNameRule(
                TokenFactory.getHtmlTokenRenderersDirectoryPath("config"),
                propertiesFileNameMatcher);
        translator.addDirectoryFileNameRule(
                TransformerFactory_.getTransformersDirectoryPath("config"),
                propertiesFileNameMatcher);
        translator.addDirectoryTreeRule("settings");
        translator.addDirectoryTreeRule("pub");
        translator.addDirectoryTreeRule("share");
        return translator;
    }

    /** Returns a matcher for generated element file names with the specified file type extension. */
    private static final Predicate<String> getGeneratedElementFileNameExtensionMatcher(String extension)
    {
        // The null first argument leaves the element name prefix unrestricted, so only the
        // extension is constrained.
        return FileTemplate_.getGeneratedElementFileNameMatcher(null, extension);
    }

    /**
     * Yields the inherits key, an equals sign and the raw value; the cycle and missing-target
     * messages build on it.
     */
    static final String baseInheritanceProblemDescription(String inherits)
    {
        return SpecialConfigurationProperty.INHERITS.key + "=" + inherits;
    }

    static final String baseAliasProblemDescription(String alias)
    {
        return SpecialConfigurationProperty.ALIASES.key + " containing " + alias;
    }

    /**
     * The seen set lists every name visited along the chain so far, joined with commas, which
     * shows the path that closed the cycle.
     */
    private static final String getCyclicInheritanceProblemDetails(String inherits, Set<String> alreadySeen)
    {
        return baseInheritanceProblemDescription(inherits) + " creates a cycle (" + StringUtil.join(alreadySeen, ',') + ")";
    }

    private static final String getMissingInheritanceTargetDetails(String inherits)
    {
        return baseInheritanceProblemDescription(inherits) + " does not exist";
    }

    private static final String getAliasCollisionTargetDetails(String alias)
    {
        return baseAliasProblemDescription(alias) + " that conflicted with an existing loaded object";
    }

    /** Represents the fixed root level. */
    private final class RootFolder implements PluginFolder
    {
        @Override
        public final boolean isEnabled()
        {
            return true;
        }

        @Override
        public final String getName()
        {
            return null;
        }

        @Override
        public final File getRoot()
        {
            // Reads the root field on every call, so a setRoot after the plugin list was built
            // still takes effect.
            return ConfigurationSystem.this.root;
        }

        /**
         * For HOME_IF_SET_ROOT_OTHERWISE the root folder drops out as soon as a home is set; any
         * scope value not listed here throws.
         */
        @Override
        public final boolean matchesScope(ConfigurationSearchScope scope, ConfigurationFolder folder)
        {
            switch (scope)
            {
                case HOME_IF_SET_ROOT_OTHERWISE:
                    return !hasHome();
                case HOME_AND_ROOT:
                case ROOT_ONLY:
                    return true;
                default:
                    throw new MatchException(null, null);
            }
        }
    }

    /**
     * Present in the plugin list only when setPlugins runs while a home is set.
     */
    private class HomeFolder implements PluginFolder
    {
        @Override
        public final boolean isEnabled()
        {
            return true;
        }

        @Override
        public final String getName()
        {
            return null;
        }

        @Override
        public final File getRoot()
        {
            // The volatile field is read once into a local, so the null check and the use see the
            // same value.
            Home home = ConfigurationSystem.this.home;
            if (home == null)
                throw new IllegalStateException();
            return home.dir;
        }

        @Override
        public final boolean matchesScope(ConfigurationSearchScope scope, ConfigurationFolder folder)
        {
            // Home matches both home-related scopes but never ROOT_ONLY.
            switch (scope)
            {
                case HOME_IF_SET_ROOT_OTHERWISE:
                case HOME_AND_ROOT:
                    return true;
                case ROOT_ONLY:
                    return false;
                default:
                    throw new MatchException(null, null);
            }
        }
    }

    /**
     * Home is still null here, so the initial list holds only the root folder.
     */
    private ConfigurationSystem(ConfigurationFormat format)
    {
        this.format = format;
        this.setPlugins(new ArrayList<>());
    }

    public void reportTiming()
    {
        this.format.reportTiming();
    }

    /**
     * The caller passes only the extra plugins, because the root and home entries are prepended
     * here; that is why useHome strips the first entry before calling. A null list fails on
     * isEmpty, and Guava's builder rejects null elements.
     */
    public void setPlugins(List<? extends PluginFolder> plugins)
    {
        ImmutableList.Builder<PluginFolder> newPlugins = ImmutableList.builder();
        // the root folder always comes first
        newPlugins.add(new RootFolder());
        // then the home folder, but only if configured
        if (this.home != null)
            newPlugins.add(new HomeFolder());
        // then the given plugins in their order
        if (!plugins.isEmpty())
            newPlugins.addAll(plugins);
        this.plugins = newPlugins.build();
    }

    /** Sets the location of the server root directory and announces the change. */
    public void setRoot(File root)
    {
        // The field is written before the event is posted, so a listener calling getRoot sees the
        // new value.
        this.root = root;
        Engine.events.post(new ServerRootDirectoryUpdatedEvent(root));
    }

    File getRoot()
    {
        return root;
    }

    /** Sets the stream used for configuration error output, also for the underlying format. */
    public void setErrorStream(PrintWriter errorStream)
    {
        this.errorStream = errorStream;
        this.format.setErrorStream(errorStream);
    }

    /**
     * Overloads without a scope default to ROOT_ONLY, which ignores the home folder.
     */
    public Map<String, LoadedProperties> loadPropertiesFiles(String path)
    {
        return this.loadPropertiesFiles(path, ConfigurationSearchScope.ROOT_ONLY);
    }

    public Map<String, LoadedProperties> loadPropertiesFiles(String path, ConfigurationSearchScope scope)
    {
        return this.loadFiles(path, ConfigurationFile.PROPERTIES, scope);
    }

    public Map<String, LoadedProperties> loadFiles(String path, ConfigurationFile.Extension extension)
    {
        return this.loadFiles(path, extension, ConfigurationSearchScope.ROOT_ONLY);
    }

    public Map<String, LoadedProperties> loadFiles(String path, ConfigurationFile.Extension extension, ConfigurationSearchScope scope)
    {
        return this.loadFiles(path, extension, scope, DEFAULT_OPTIONS);
    }

    public Map<String, LoadedProperties> loadFiles(String path, ConfigurationFile.Extension extension, ConfigurationSearchScope scope, Options options)
    {
        return this.loadFiles(new ConfigurationFolder(path, extension), scope, options);
    }

    /** Loads all files of the folder from the matching plugins, applies inheritance and aliasing as the options
     * allow and drops the disabled entries. */
    public Map<String, LoadedProperties> loadFiles(ConfigurationFolder folder, ConfigurationSearchScope scope, Options options)
    {
        // Every matching plugin is loaded before inheritance runs, so a parent can come from any
        // folder. Inheritance runs before aliasing, so an alias wraps properties that already hold
        // the inherited values. Disabled entries are removed last, which means a disabled entry
        // can still serve as a parent or as an alias target during this call.
        Map<String, LoadedProperties> map = new HashMap<>();
        this.loadFiles(folder, scope, map);
        if (options.supportsInheritance())
            map.forEach((name, props) -> this.applyInheritsAny(props, map));
        if (options.supportsAliasing())
        {
            // The entries with aliases are collected first because applyAlias adds keys to the
            // map, and adding them while streaming over its values would modify the map
            // mid-iteration.
            List<LoadedProperties> withAliases = map.values().stream().filter(LoadedProperties::hasAliases).toList();
            withAliases.forEach(props -> props
                    .consumeAliases(alias -> this.applyAlias(props, map, alias)));
        }
        // disabled entries are removed from the result
        map.entrySet().removeIf(entry -> this.isDisabled(entry.getValue().getProperties()));
        return map;
    }

    public void loadFiles(ConfigurationFolder folder, ConfigurationSearchScope scope, Map<String, LoadedProperties> map)
    {
        // The format merges each plugin's files into the shared map, in plugin order; how it
        // resolves a name already present is up to the format.
        this.getCandidatePlugins(scope, folder).forEach(plugin -> this.format.getAllProperties(plugin, folder, map));
    }

    public LoadedProperties loadFile(String path)
    {
        return this.loadFile(path, ConfigurationSearchScope.ROOT_ONLY);
    }

    /** Loads a specific file by path like path/to/file.properties or path/to/file.json. */
    public LoadedProperties loadFile(String path, ConfigurationSearchScope scope)
    {
        return this.loadFile(path, scope, DEFAULT_OPTIONS);
    }

    public LoadedProperties loadFile(String path, ConfigurationSearchScope scope, Options options)
    {
        return this.loadFile(new ConfigurationFile(path), scope, options);
    }

    public LoadedProperties loadFile(ConfigurationFile file, ConfigurationSearchScope scope)
    {
        return this.loadFile(file, scope, DEFAULT_OPTIONS);
    }

    /**
     * Loads the whole folder with full processing and picks one name, so the result is null if the
     * file is missing or disabled.
     */
    public LoadedProperties loadFile(ConfigurationFile file, ConfigurationSearchScope scope, Options options)
    {
        Map<String, LoadedProperties> map = this.loadFiles(file.getFolder(), scope, options);
        return map.get(file.getName());
    }

    /** Merges the properties of the same relative path from all matching plugins, later plugins overriding
     * earlier ones, and strips the meta data properties. */
    public Properties loadCumulativeProperties(String path)
    {
        return this.loadCumulativeProperties(path, ConfigurationSearchScope.ROOT_ONLY);
    }

    public Properties loadCumulativeProperties(String path, ConfigurationSearchScope scope)
    {
        return this.loadCumulativeProperties(new ConfigurationFile(path), scope);
    }

    public Properties loadCumulativeProperties(ConfigurationFile file, ConfigurationSearchScope scope)
    {
        // Unlike loadFiles, no inheritance, aliasing or enabled filtering applies here. A file
        // found in no plugin gives an empty Properties object, not null.
        Properties ret = new Properties();
        this.getCandidatePlugins(scope, file.getFolder()).forEach(plugin ->
        {
            LoadedProperties properties = this.format.getProperties(plugin, file);
            if (properties != null)
                ret.putAll(properties.getProperties());
        });
        SpecialConfigurationProperty.removeNormalMetaDataProperties(ret);
        return ret;
    }

    /** Loads the plugin configuration file out of the specified plugin root without reference to any other plugins. */
    public Properties loadPluginDotProperties(String pluginName, File pluginRoot)
    {
        // Uses a fresh properties format instead of this system's format and plugin list, so
        // neither the root nor the home folder takes part.
        return PropertiesFileFormat.createInstance().newProperties(new PluginDotPropertiesOnlyPluginFolder(pluginName, pluginRoot),
                PluginFactory_.getPluginConfigurationFile(pluginRoot).toPath());
    }

    /**
     * Implements only isEnabled, getName and getRoot; matchesScope comes from PluginFolder itself.
     */
    private static final class PluginDotPropertiesOnlyPluginFolder implements PluginFolder
    {
        private final String pluginName;
        private final File pluginRoot;

        private PluginDotPropertiesOnlyPluginFolder(String pluginName, File pluginRoot)
        {
            this.pluginName = pluginName;
            this.pluginRoot = pluginRoot;
        }

        @Override
        public final boolean isEnabled()
        {
            return true;
        }

        @Override
        public final String getName()
        {
            return this.pluginName;
        }

        @Override
        public final File getRoot()
        {
            return this.pluginRoot;
        }
    }

    public Properties loadSpecificProperties(File file)
    {
        // No plugin folder is passed, so the file is read on its own.
        return PropertiesFileFormat.createInstance().newProperties(null, file.toPath());
    }

    public Properties loadDraftProperties(TempFile tempFile) throws IOException
    {
        return PropertiesFileFormat.createInstance().newDraftProperties(tempFile);
    }

    /** Finds the specified file looking in each plugin root as necessary. Null is returned if the file isn't found. */
    public File findFile(String path)
    {
        return this.findFile(path, ConfigurationSearchScope.ROOT_ONLY);
    }

    /** Finds the specified file in the specified scope, searching the last plugin first. Null is returned if the file isn't found. */
    public File findFile(String path, ConfigurationSearchScope scope)
    {
        // A null scope falls back to ROOT_ONLY here, unlike findAllFiles.
        if (scope == null)
            scope = ConfigurationSearchScope.ROOT_ONLY;
        ConfigurationFolder folder = new ConfigurationFile(path).getFolder();
        // Walks the list backwards so the last matching plugin wins. Example: with root, home and
        // one plugin under HOME_AND_ROOT, the plugin is checked first and the root last. exists()
        // also accepts a directory.
        for (var i = this.plugins.listIterator(this.plugins.size()); i.hasPrevious();)
        {
            PluginFolder pf = i.previous();
            if (pf.isEnabled() && pf.matchesScope(scope, folder))
            {
                File cur = new File(pf.getRoot(), path);
                if (cur.exists())
                    return cur;
            }
        }
        return null;
    }

    /** Finds all existing, readable regular files at the specified path in the enabled plugins matching the scope. */
    public List<File> findAllFiles(String filePath, ConfigurationSearchScope scope)
    {
        ConfigurationFolder folder = new ConfigurationFile(filePath).getFolder();
        // Keeps plugin order, root first, and requires a readable regular file. A null scope
        // reaches the switch in matchesScope and throws NullPointerException there.
        return this.plugins.stream().filter(PluginFolder::isEnabled).filter(pf -> pf.matchesScope(scope, folder))
                .map(pf -> new File(pf.getRoot(), filePath))
                .filter(File::exists).filter(File::canRead).filter(File::isFile).collect(Collectors.toList());
    }

    /**
     * Seeding the seen set with the entry's own name makes a self-reference such as a inheriting a
     * report as a cycle.
     */
    private final void applyInheritsAny(LoadedProperties props, Map<String, LoadedProperties> map)
    {
        String inherits = props.getProperties()
                .getProperty(SpecialConfigurationProperty.INHERITS.key);
        if (inherits != null)
            this.applyInheritsAny(props, inherits, map, new HashSet<>(Collections.singleton(props.getName())));
    }

    /**
     * An existing name, including an alias added earlier in the same pass, keeps its entry; the
     * colliding alias is logged and skipped.
     */
    private final void applyAlias(LoadedProperties props, Map<String, LoadedProperties> map, String alias)
    {
        if (map.containsKey(alias))
        {
            this.logAliasCollision(props, alias);
            return;
        }
        map.put(alias, new AliasedLoadedProperties(alias, props));
    }

    /**
     * Follows the chain one level per call: it merges the parent, marks the parent as seen, then
     * continues with the parent's own inherits value. Example: if a inherits b and b inherits c, a
     * gets b's properties and then c's, with the seen set growing from {a} to {a,b,c}. For a
     * inherits b and b inherits a, the second step finds a in {a,b}, logs a cycle and stops.
     */
    private final void applyInheritsAny(LoadedProperties props, String inherits, Map<String, LoadedProperties> map, Set<String> alreadySeen)
    {
        if (inherits == null)
            return;
        if (alreadySeen.contains(inherits))
        {
            // already seen this one so we can only process this until here
            this.logCyclicInheritance(props, inherits, alreadySeen);
            return;
        }
        LoadedProperties parent = map.get(inherits);
        // A missing parent stops the chain but keeps whatever was merged at earlier levels.
        if (parent == null)
            // missing target so we can only process this until here
            this.logMissingInheritanceTarget(props, inherits);
        else
        {
            // go deeper and for each level merge the inherited properties in before moving on
            props.addInherited(parent);
            // mark this location as seen
            alreadySeen.add(inherits);
            // update for the next iteration
            inherits = parent.getProperties().getProperty(SpecialConfigurationProperty.INHERITS.key);
            this.applyInheritsAny(props, inherits, map, alreadySeen);
        }
    }

    private boolean isDisabled(Properties props)
    {
        // A missing enabled property defaults to true, so only an explicit false-like value
        // disables an entry; null properties never count as disabled.
        return (props != null) && !NativeTypeConversion.string2boolean(props.getProperty("enabled"), true);
    }

    /** Gets the enabled plugin folders matching the scope, in plugin order. */
    private final Stream<PluginFolder> getCandidatePlugins(ConfigurationSearchScope scope, ConfigurationFolder folder)
    {
        // Filtering keeps plugin order, which loadFiles and loadCumulativeProperties rely on for
        // precedence.
        return this.plugins.stream().filter(pf -> pf.matchesScope(scope, folder)).filter(PluginFolder::isEnabled);
    }

    /** Sets the home directory, which may only be done once, adds it to the plugin folders and makes sure it has a lib
     * subdirectory. A home directory equal to the working directory is ignored. */
    public final void setHome(File homeDirectory, boolean forService)
            throws IllegalStateException, NullPointerException, IllegalArgumentException
    {
        if (this.home != null)
            throw new IllegalStateException("Home directory already initialized.");
        Objects.requireNonNull(homeDirectory);
        if (homeDirectory.exists())
        {
            if (!homeDirectory.isDirectory())
                throw new IllegalArgumentException(homeDirectory + " exists but is not a directory.");
            if (!homeDirectory.canWrite())
                throw new IllegalArgumentException(homeDirectory + " exists but the system cannot write to it.");
        }
        File workingDirCanonical = Engine.env.getWorkingDirectoryCanonical();
        File homeDirCanonical;
        try
        {
            homeDirCanonical = homeDirectory.getCanonicalFile();
            // Comparing canonical files catches different spellings of the same directory, such as
            // a relative path or one going through a symbolic link.
            if (workingDirCanonical.equals(homeDirCanonical))
            {
                System.err.println("Ignoring the specified home directory which was the same as the working directory (" + workingDirCanonical
                        + ").");
                return;
            }
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Failed to canonicalize home or working directory.", e);
        }
        // Home is installed before the lib checks, so an exception thrown below leaves home set,
        // and a second setHome then fails with IllegalStateException.
        this.useHome(new Home(homeDirectory, homeDirCanonical, createMappedPaths(homeDirectory),
                JavaFileUtil.isOrIsDescendantForCanonicalFiles(workingDirCanonical, homeDirCanonical)),
                forService);
        // verify the lib directory exists or is created and is usable.
        File homeLib = new File(homeDirCanonical, "lib");
        if (homeLib.exists())
        {
            if (!homeLib.isDirectory())
                throw new IllegalArgumentException(
                        "The specified home directory already contains a file called 'lib'. This must be a directory.");
        }
        else
        {
            try
            {
                // mkdirs also creates a missing home; it returns false when lib appeared meanwhile,
                // so a false result is only warned about.
                boolean success = homeLib.mkdirs();
                if (success)
                    Debug.logInfo("Home lib directory " + homeLib + " created successfully.");
                else
                    // might exist or something went wrong, just warn and continue.
                    Debug.logWarning("Failed to create " + homeLib
                            + " directory. This could mean that it already exists, but may also mean that there was a problem creating it.");
            }
            catch (SecurityException e)
            {
                throw new IllegalArgumentException("Failed to create required lib subdirectory of the home directory.", e);
            }
        }
    }

    private final void useHome(Home home, boolean forService)
    {
        // Assigned before setPlugins runs, because setPlugins reads this field to decide whether
        // to add the home folder.
        this.home = home;
        if (!forService)
            // log to std err for the console user to see
            System.err.println(home.getLogMessageForOther());
        // update the plugins with the new home folder state
        this.setPlugins(this.plugins.subList(1, this.plugins.size()));
    }

    /** Prints the service message that the home directory was set, if one is set. */
    public final void printServiceStartupMessage()
    {
        // A single read of the volatile field, so the check and the use agree.
        Home usingHome = this.home;
        if (usingHome != null)
            Debug.err.println(usingHome.getLogMessageForService());
    }

    /** Gets the currently configured home directory or null if one is not configured. */
    public final File getHome()
    {
        if (this.home == null)
            return null;
        return this.home.dir;
    }

    /** Gets whether home is a descendant of the working directory. */
    public final boolean isHomeDescendantOfWorkingDirectory()
    {
        if (this.home == null)
            return false;
        return this.home.workingDirectoryDescendant;
    }

    /** Gets the path for the specified file as relative to the configured home directory. */
    public final String getHomeRelativePath(File file)
    {
        if ((this.home == null) || (file == null))
            return null;
        return this.home.getRelativePath(file);
    }

    /** Gets the file specified by path and relative to the home directory if it's a relative path. */
    public final File getFileOrHomeDirectoryRelativeFile(String path)
    {
        if (path == null)
            return null;
        File file = new File(path);
        // Absolute paths are returned unchanged; relative ones resolve against the home as given,
        // not its canonical form.
        if (this.home == null || file.isAbsolute())
            return file;
        return new File(this.home.dir, path);
    }

    public final File getMappedSystemFile(String relativePath)
    {
        // The translated path is platform independent and is converted to the local path form only
        // here.
        return new File(JavaFileUtil.platformSpecificPath(this.getMappedSystemPlatformIndependentFilePath(relativePath)));
    }

    public final String getMappedSystemPlatformIndependentFilePath(String path)
    {
        // Without a home no translation rules exist, so the path is returned unchanged.
        if (this.home == null)
            return path;
        return this.home.translator.getTranslatedPath(path);
    }

    /** Clears the cached configurations of the underlying format. */
    public final void onBeforeClearCaches()
    {
        this.format.clearCachedConfigurations();
    }

    public final boolean hasHome()
    {
        if (this.home == null)
            return false;
        return true;
    }

    private final void logProblem(LoadedProperties props, Supplier<String> details)
    {
        if (this.errorStream != null)
        {
            // The FILEPATH property may be absent, in which case MessageFormat prints null for it.
            // The details supplier runs only when there is a stream to print to.
            String filePath = props.getProperties().getProperty(SpecialConfigurationProperty.FILEPATH.key);
            this.errorStream.println(PROBLEM_LOG_FORMAT.format(new Object[] { props.getFolder().getPath(), props.getName(), filePath,
                    details.get() }));
        }
    }

    private final void logCyclicInheritance(LoadedProperties props, String inherits, Set<String> alreadySeen)
    {
        if (this.errorStream != null)
            this.logProblem(props, () -> getCyclicInheritanceProblemDetails(inherits, alreadySeen));
    }

    private final void logMissingInheritanceTarget(LoadedProperties props, String inherits)
    {
        this.logProblem(props, () -> getMissingInheritanceTargetDetails(inherits));
    }

    private final void logAliasCollision(LoadedProperties props, String alias)
    {
        this.logProblem(props, () -> getAliasCollisionTargetDetails(alias));
    }
}
