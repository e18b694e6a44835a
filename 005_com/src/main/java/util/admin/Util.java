package util.admin;

import com.bralatix.AuxiliaryProcessEnvironmentInitializer;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.PropertyAdapters;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.StringUtil;

import core.traction.Engine;
import core.traction.journal.atom.data.LocalServerDataService;
import core.traction.journal.atom.data.ServerDataInterpreter;
import core.traction.util.bootstrap.BootstrapUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.admin.security.SecurityInfo;
import tsi.admin.security.ServerPort;
import tsi.config.PluginFactory_;
import tsi.sdk.admin.AdminRecord_;

/**
 * Server utilities.
 */
public final class Util {
    /**
     * The name of a system property used to pass in the home directory.
     */
    public static final String SYSTEM_PROPERTY_NAME_TRACTION_HOME = "com.bralatix.home";

    /**
     * The name of a system property used to get the java installation directory.
     */
    public static final String SYSTEM_PROPERTY_NAME_JAVA_HOME = "java.home";

    /**
     * The name of a system property used to get the operating system name.
     */
    public static final String SYSTEM_PROPERTY_NAME_OPERATING_SYSTEM_NAME = "os.name";

    /**
     * Command-line flag whose following argument is taken as the home directory, as in "-home
     * /opt/server".
     */
    public static final String ARG_TRACTION_HOME = "-home";

    /**
     * Placeholder in the jvm options text that is replaced with the logs directory path before
     * launch.
     */
    private static final String JVM_OPTIONS_LOGS_DIRECTORY_VARIABLE = "<$logs$>";

    /**
     * Performs basic initialization for an "other" process - one other than TeamPage.
     */
    public static final void basicInitForOtherProcess() {
        basicInitForOtherProcess(new String[0]);
    }

    /**
     * Performs basic initialization for an "other" process - one other than TeamPage.
     *
     * @param args the command-line arguments.
     * @return the command-line arguments with 0 or 2 arguments removed.
     */
    public static final String[] basicInitForOtherProcess(String[] args) {
        return basicInitForOtherProcess(args, false);
    }

    /**
     * Performs basic initialization for an "other" process - one other than TeamPage.
     *
     * @param args the command-line arguments.
     * @param setCurrentJournal if true then the journal service will be forced to initialize.
     * @return the command-line arguments with 0 or 2 arguments removed; the given arguments if initialization fails.
     */
    public static final String[] basicInitForOtherProcess(String[] args, boolean setCurrentJournal) {
        try {
            // Home is set before the environment initializer runs, so the initializer sees the
            // directory given by the arguments or the system property.
            File home = getHomeDirectory(args);
            if (home != null) {
                Engine.config.setHome(home, false);
            }

            AuxiliaryProcessEnvironmentInitializer.createInstance(setCurrentJournal).run();

            // Only the first "-home" pair is removed; the caller gets back arguments free of it
            // for its own parsing.
            return getCleanedArguments(args);
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
            return args;
        }
    }

    /**
     * Removes the first "-home" flag and the value after it. For {"a", "-home", "/x", "b"} the
     * result is {"a", "b"}. A trailing "-home" with no value, or fewer than two arguments, returns
     * the same array unchanged, and so does a null array.
     */
    public static final String[] getCleanedArguments(String[] args) {
        int sz = ArrayUtils.getLength(args);
        if (sz >= 2) {
            int home = ArrayUtils.indexOf(args, ARG_TRACTION_HOME);
            // The flag must have a following element; "home < sz - 1" keeps "home + 2" within the
            // bounds of subList.
            if ((home >= 0) && (home < sz - 1)) {
                List<String> argsList = Arrays.asList(args);
                List<String> ret = new ArrayList<>(sz - 2);
                ret.addAll(argsList.subList(0, home));
                ret.addAll(argsList.subList(home + 2, sz));

                return ret.toArray(new String[ret.size()]);
            }
        }
        return args;
    }

    /**
     * Forces the server data to be recalculated.
     */
    public static final void forceReinitServerData() {
        LocalServerDataService localSvc = LocalServerDataService.getInstance();
        // The cache is cleared first so that getServerData rereads the bootstrap properties
        // instead of returning the stale copy.
        localSvc.clearCache();
        try {
            ServerAdmin.setServerData(localSvc.getServerData());
        }
        catch (IOException e) {
            throw new TractionRuntimeException(
                    "There was an unexpected problem reading the bootstrap server properties.", e);
        }
    }

    /**
     * Gets a ordered list of the client classpath elements.
     *
     * @return a non-null list of client classpath elements.
     */
    public static final List<String> getClasspathElements() {
        List<String> ret = new ArrayList<>();

        String fromProperty = System.getProperty("java.class.path");
        if (fromProperty != null) {
            String separator = File.pathSeparator;

            // Blank entries are skipped, since an empty classpath segment such as the one in
            // "a.jar::b.jar" would otherwise be kept.
            for (String path : fromProperty.split(separator)) {
                if (!StringUtils.isWhitespace(path)) {
                    ret.add(path);
                }
            }
        }

        // Plugin elements come after the JVM classpath, so this order holds for the joined
        // classpath too.
        PluginFactory_ pluginFactory = PluginFactory_.createDefaultInstance();
        for (Plugin plugin : pluginFactory.getPlugins()) {
            ret.addAll(plugin.getClasspathElements());
        }

        return ret;
    }

    /**
     * Gets the client classpath elements joined by the path separator.
     *
     * @return a non-null classpath.
     */
    public static final String getClasspath() {
        return StringUtil.join(getClasspathElements(), getClasspathSeparator());
    }

    /**
     * Searches the command-line arguments for a home directory argument and returns the adjacent home directory
     * object if one is found.
     *
     * @param args the command-line arguments.
     * @return the home directory argument if one is found. Otherwise the directory given by the standard home
     *         directory system property is returned, or null if that property is blank.
     */
    public static final File getHomeDirectory(String[] args) {
        // This matches the flag the same way getCleanedArguments does, so the argument read here
        // is exactly the pair that method removes.
        int sz = ArrayUtils.getLength(args);
        if (sz >= 2) {
            int home = ArrayUtils.indexOf(args, ARG_TRACTION_HOME);
            if ((home >= 0) && (home < sz - 1)) {
                return new File(args[home + 1]);
            }
        }

        // The system property is used only when no "-home" pair is present; a blank value gives
        // null, which leaves the configured home unchanged.
        String customHome = System.getProperty(Util.SYSTEM_PROPERTY_NAME_TRACTION_HOME);
        if (StringUtils.isNotBlank(customHome)) {
            return new File(customHome);
        }
        return null;
    }

    /**
     * Gets the server base url from the server port settings in the bootstrap properties,
     * otherwise the default port is used.
     *
     * @return the server base url.
     */
    public static final String getServerBaseUrlSpec() {
        GetProperty tractionDotProperties;
        try {
            // Any read failure falls back to the default port rather than failing the caller.
            tractionDotProperties = LocalServerDataService.getInstance().getServerData().getProperties();
        }
        catch (IOException ioe) {
            // never mind
            return SecurityInfo.getDefaultPort().getUrl();
        }

        ServerPort port = new ServerPort();
        // An incomplete or absent port setting also falls back to the default port.
        if (!port.loadInstance(tractionDotProperties)) {
            port = SecurityInfo.getDefaultPort();
        }
        return port.getUrl();
    }

    /**
     * Gets the operating system name as a system property.
     *
     * @return the operating system name; never null.
     */
    public static final String getOperatingSystem() {
        return System.getProperty(Util.SYSTEM_PROPERTY_NAME_OPERATING_SYSTEM_NAME);
    }

    /**
     * Gets the fully-qualified path of the running java executable.
     *
     * @return a fully-qualified path; never null.
     */
    public static final String getJavaExecutablePath() {
        return System.getProperty(SYSTEM_PROPERTY_NAME_JAVA_HOME) + File.separator + "bin" + File.separator + "java";
    }

    /**
     * Safely adds a shutdown hook to the running server.
     * If the shutdown is already in progress or permission is denied, a warning is written to stderr.
     * TODO: log calling class if shutdown hook is blocked.
     *
     * @param hook the shutdown hook to add.
     * @return true if the shutdown hook was successfully added; false otherwise.
     */
    public static final boolean addShutdownHook(Runnable hook) {
        try {
            // Each hook is wrapped in its own Thread; the JVM starts it during shutdown.
            Runtime.getRuntime().addShutdownHook(new Thread(hook));
            return true;
        }
        catch (IllegalStateException e) {
            // The JVM throws this exception once shutdown has begun; returning false lets callers
            // run the cleanup themselves.
            System.err.println(Thread.currentThread().getName() + ": WARNING: Shutdown hook not added; already shutting down.");
            return false;
        }
        catch (SecurityException e) {
            System.err.println(Thread.currentThread().getName() + ": WARNING: Shutdown hook not added; permission denied.");
            return false;
        }
    }

    /**
     * Gets the base server properties.
     *
     * @param home the server home directory; may be null if the server home is the current directory.
     * @return a server properties instance derived from the 'Traction.properties' file; never null.
     * @throws IOException if there is an error reading the traction.properties file.
     */
    public static final GetProperty getBaseServerProperties(File home) throws IOException {
        File tractionDotProperties;
        if (home == null) {
            // A null home resolves against the process working directory.
            tractionDotProperties = new File("Traction.properties");
        } else {
            tractionDotProperties = new File(home, "Traction.properties");
        }

        Properties props = new Properties();
        try (InputStream propertiesIn = new BufferedInputStream(new FileInputStream(tractionDotProperties));) {
            props.load(propertiesIn);
        }

        // Multi-line values are wrapped so that readers see them joined; the file name labels the
        // property source.
        return PropertyAdapters.wrapMultiLinePropertyValues(SimpleProperties.asGetProperty(props,
                "Traction.properties"));
    }

    /**
     * Calls {@link #getBaseServerProperties(File)} and silently handles any exception.
     *
     * @param home the server home directory; may be null if the server home is the current directory.
     * @return see {@link #getBaseServerProperties(File)} or null if there's a problem and writes the stack trace to stderr.
     *         It returns an empty (but non-null) property instance if there is no traction.properties file.
     */
    public static final GetProperty getBaseServerPropertiesSafe(File home) {
        try {
            return getBaseServerProperties(home);
        }
        catch (FileNotFoundException e) {
            System.err.println("No Traction.properties file found yet.");
            return SimpleProperties.emptyGetProperty();
        }
        catch (IOException e) {
            e.printStackTrace(System.err);
            return null;
        }
    }

    /**
     * Gets the processed jvm options value to be passed to the jvm launch command.
     *
     * @param serverProps the server properties; may be null.
     * @return the jvm options with variables expanded.
     */
    public static final String getJvmOptionsValue(GetProperty serverProps) {
        return getJvmOptionsValue(SimpleProperties.loadString(serverProps, "jvmoptions"));
    }

    /**
     * Transforms any variables in the jvm options and returns the resulting value.
     *
     * @param jvmOptions the jvm option value as give in one of the jvm option bootstrap properties; may be empty;
     *            must not be null.
     * @return the jvm options with variables expanded.
     */
    public static final String getJvmOptionsValue(String jvmOptions) {
        // Both the pattern and the replacement are quoted, so "$" in the placeholder or a "\" in a
        // Windows path are taken literally. For example, "-Xlog:file=<$logs$>/gc.log" becomes
        // "-Xlog:file=/home/logs/gc.log".
        return Pattern.compile(Pattern.quote(JVM_OPTIONS_LOGS_DIRECTORY_VARIABLE)).matcher(jvmOptions)
                .replaceAll(Matcher.quoteReplacement(getLogsDirectoryPath()));
    }

    /**
     * Gets the path to the logs directory. If the home directory is null the return will be the relative
     * logs directory path.
     *
     * @return the logs directory path; never null, never empty; relative if the home directory is null.
     */
    public static final String getLogsDirectoryPath() {
        File homeDirectory = Engine.config.getHome();
        if (homeDirectory != null) {
            File logsDirectory = new File(homeDirectory, "logs");
            return logsDirectory.getPath();
        } else {
            return "logs";
        }
    }

    /**
     * Adds the standard JVM arguments to the Server JVM invocation.
     * These are separate from the "jvmoptions" that a user can configure.
     *
     * @param commandAndArgs the mutable command and arguments for executing. Required arguments will be added to it.
     */
    public static final void addRequiredArgumentsForTeamPage(List<String> commandAndArgs) {
        // These flags are always added, whatever the user configured in "jvmoptions".
        commandAndArgs.add("-Djava.awt.headless=true"); // built-in jvm property
        commandAndArgs.add("-Dfile.encoding=UTF8"); // built-in jvm property

        // Each flag and its value are added as separate list elements, as the process launcher
        // expects.
        commandAndArgs.add("--add-exports"); commandAndArgs.add("java.base/sun.security.tools.keytool=ALL-UNNAMED");
        commandAndArgs.add("--add-exports"); commandAndArgs.add("java.base/sun.security.x509=ALL-UNNAMED");

        commandAndArgs.add("--add-opens");   commandAndArgs.add("java.base/java.lang=ALL-UNNAMED");

        commandAndArgs.add("-Djava.util.logging.manager=com.bralatix.sdk.util.log.JavaLogManager");
    }

    /**
     * Runs at most once per upgrade: a server last run with version 7.0 or later is skipped. A
     * failure is only reported, so startup continues.
     */
    public static final void migrateServerProperties() {
        ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
        if (serverData.getLastRunWith() >= 7.0) {
            // already migrated
            return;
        }
        try {
            migrateServerPropertiesForPre7(serverData);
        }
        catch (SettingsChangeException | RuntimeException e) {
            System.err.println(Thread.currentThread().getName() + ": WARNING: Failed to migrate server configuration properties:");
            e.printStackTrace(System.err);
        }
    }

    /**
     * Gets the property values as-is from the server properties template file.
     *
     * @return server properties; possibly empty; never null.
     */
    public static final Properties loadDefaultServerProperties() {
        String examplePropsFileName = "Traction.properties-template";

        File defaultProps = new File(examplePropsFileName);
        // The template is looked for in the working directory first, then under "server".
        if (defaultProps.exists()) {
            return PropertiesUtil.loadProperties(defaultProps);
        } else {
            return PropertiesUtil.loadProperties(new File(new File("server"),
                    examplePropsFileName));
        }
    }

    /**
     * Gets the jvm options individually separated by spaces.
     *
     * @param serverProps the server properties; may be null.
     * @return a stream of trimmed jvm options; any empty entries are filtered out; never null.
     */
    public static final Stream<String> jvmOptions(GetProperty serverProps) {
        // The options are split on single spaces only, so an option whose value contains spaces is
        // broken apart; empty pieces from repeated spaces are dropped.
        return Arrays.stream(Util.getJvmOptionsValue(serverProps).split(" ")).map(String::trim)
                .filter(s -> !s.isEmpty());
    }

    private static final String getClasspathSeparator() {
        return System.getProperty("path.separator", ":");
    }

    /**
     * Obsolete keys are removed and the jvm options and cipher suites are reset to the template
     * defaults, replacing any user values.
     */
    private static final void migrateServerPropertiesForPre7(ServerDataInterpreter serverData) throws SettingsChangeException {
        Properties defaultProps = loadDefaultServerProperties();

        PropStore props = serverData.getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());
        props.removeProperty("java.security.providers");
        props.removeProperty("jvmmode");
        props.putProperty("jvmoptions",
                defaultProps.getProperty("jvmoptions"));
        props.putProperty("ciphersuites",
                defaultProps.getProperty("ciphersuites"));

        int code = props.commitChanges(AdminRecord_.createInstance());
        // A commit code of 1 is treated as failure; other codes count as success.
        if (code == 1) {
            throw new SettingsChangeException("Failed to commit server properties.");
        }
    }
}
