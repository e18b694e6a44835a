package util.admin;

import com.bralatix.AuxiliaryProcessEnvironmentInitializer;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.PropertyAdapters;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.StringUtil;

import core.traction.Engine;
import core.traction.journal.atom.data.LocalServerDataService;
import core.traction.journal.atom.data.ServerDataInterpreter;
import core.traction.util.bootstrap.BootstrapUtil;

import java.io.BufferedReader;
import java.io.File;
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

public final class Util {

    /**
     * The name of the Traction system property for the Traction distribution root.
     * It is consulted by {@link #getHomeDirectory(String[])} when no
     * "-home &lt;directory path&gt;" command-line argument is present.
     */
    public static final String SYSTEM_PROPERTY_NAME_TRACTION_HOME = "com.bralatix.home";

    /**
     * The name of the Java home directory system property.
     */
    public static final String SYSTEM_PROPERTY_NAME_JAVA_HOME = "java.home";

    /**
     * The name of the operating system name system property.
     */
    public static final String SYSTEM_PROPERTY_NAME_OPERATING_SYSTEM_NAME =
        "os.name";

    /**
     * The command-line argument to specify the Traction distribution root location.
     */
    public static final String ARG_TRACTION_HOME = "-home";

    /**
     * Initializes the basic environment as is done at application startup.
     * The environment consists of the following:
     * 
     * <ol>
     *  <li>current journal.</li>
     *  <li>bootstrap file.</li>
     * </ol>
     * <p>
     * <b>Note:</b> This method <b>must</b> be called from any main method of any
     * {@link Process}.<br>
     * The necessary initialization is aware of how to locate files based on the
     * distribution root automatically.
     */
    public static final void basicInitForOtherProcess() {
        basicInitForOtherProcess( new String[ 0 ] );
    }

    /**
     * Initializes the basic environment as is done at application startup.
     * The environment consists of the following:
     * 
     * <ol>
     *  <li>current journal.</li>
     *  <li>bootstrap file.</li>
     * </ol>
     * <p>
     * <b>Note:</b> This method <b>must</b> be called from any main method of any
     * {@link Process}.<br>
     * The necessary initialization is aware of how to locate files based on the
     * distribution root automatically.
     * 
     * @param args the {@link String[]} of command-line arguments passed to the JVM.
     * 
     * @return A {@link String[]} holding the supplied args, sans any arguments specific
     * to this operation.
     */
    public static final String[] basicInitForOtherProcess( String[] args ) {
        return basicInitForOtherProcess( args, false );
    }

    /**
     * Initializes the basic environment as is done at application startup.
     * The environment consists of the following:
     * 
     * <ol>
     *  <li>current journal.</li>
     *  <li>bootstrap file.</li>
     * </ol>
     * <p>
     * <b>Note:</b> This method <b>must</b> be called from any main method of any
     * {@link Process}.<br>
     * The necessary initialization is aware of how to locate files based on the
     * distribution root automatically.
     * 
     * @param args the {@link String[]} of command-line arguments passed to the JVM.
     * @param setCurrentJournal <code>false</code> if the bootstrap file and current
     * journal should not be set.
     * 
     * @return A {@link String[]} holding the supplied args, sans any arguments specific
     * to this operation; the supplied args unchanged if initialization failed.
     */
    public static final String[] basicInitForOtherProcess(
        String[] args,
        boolean setCurrentJournal
    ) {
        try {
            /* Configure base directory. */
            File home = getHomeDirectory( args );
            // With no resolvable home, the engine keeps whatever home it already has, and later
            // relative paths such as "logs" resolve against the working directory.
            if ( home != null ) {
                Engine.config.setHome( home, false );
            }
            
            /* Initialize the environment. */
            AuxiliaryProcessEnvironmentInitializer
            .createInstance( setCurrentJournal )
            .run();
        
            /* Return arguments sans config args. */
            return getCleanedArguments( args );
        } catch ( Exception e ) {
            // Any failure, including one thrown by the environment initializer, is printed but not
            // rethrown, and the original arguments come back with "-home" still in them.
            e.printStackTrace( System.err );
            return args;
        }
    }

    /**
     * Returns a {@link String[ ]} equivalent to the supplied one, but filtered to
     * remove any recognized "bootstrap config" arguments.
     * 
     * @param args the {@link String[ ]} of command-line arguments passed to the JVM.
     * 
     * @return A {@link String[ ]} equivalent to the supplied one, but filtered to
     * remove any recognized "bootstrap config" arguments.
     */
    public static final String[] getCleanedArguments( String[] args ) {
        /* Return arguments sans config args. */
        int sz = ArrayUtils.getLength( args );
        // Fewer than two arguments cannot hold "-home" plus its path, so the array is returned as
        // is. ArrayUtils.getLength gives 0 for a null array, so null also falls through.
        if ( sz >= 2 ) {
            int home = ArrayUtils.indexOf( args, ARG_TRACTION_HOME );
            // The index must leave room for a following value; a trailing "-home" with no path is
            // not treated as an option and the arguments come back unchanged.
            if ( home >= 0 && home < sz - 1 ) {
                // Arrays.asList is a fixed-size view of the array; the subList slices are copied
                // into a new list, so the caller's array is never modified.
                List< String > argsList = Arrays.asList( args );
                List< String > ret = new ArrayList<>( sz - 2 );
                ret.addAll( argsList.subList( 0, home ) );
                // Only the first "-home" and the single value after it are dropped; for example,
                // {"a", "-home", "/opt/t", "b"} becomes {"a", "b"}.
                ret.addAll( argsList.subList( home + 2, sz ) );
                return ret.toArray( new String[ ret.size() ] );
            }
        }
        return args;
    }

    /**
     * Invalidates any server data cache that may have an inaccurate view of what's
     * on disk, e.g. after an encoding operation, and reloads the server data.
     */
    public static final void forceReinitServerData() {
        /* Re-initialize data.  Fail if any error occurs. */
        LocalServerDataService localSvc = LocalServerDataService.getInstance();
        // The cache is cleared before the reload so the server data is read from disk rather than
        // from a possibly stale cached copy.
        localSvc.clearCache();
        try {
            ServerAdmin.setServerData( localSvc.getServerData() );
        } catch ( IOException e ) {
            // A read failure is fatal here: it is rethrown unchecked rather than leaving
            // ServerAdmin with the old data.
            throw new TractionRuntimeException(
                "There was an unexpected problem reading the bootstrap server " +
                "properties.", e );
        }
    }

    /**
     * Returns a {@link List} of {@link String}s representing the java classpath
     * elements for this TeamPage instance.
     * 
     * @return a {@link List} of {@link String}s, each a file path.
     */
    public static final List< String > getClasspathElements() {
        List< String > ret = new ArrayList<>();

        /* Basic classpath from standard property. */
        String fromProperty = System.getProperty( "java.class.path" );
        if ( fromProperty != null ) {
            String separator = File.pathSeparator;
            for ( String path : fromProperty.split( separator ) ) {
                // Empty segments, for example from a doubled or trailing separator, are skipped so
                // no blank path enters the list.
                if ( !StringUtils.isWhitespace( path ) ) ret.add( path );
            }
        }

        /* Add elements from any installed plugins. */
        PluginFactory_ pluginFactory = PluginFactory_.createDefaultInstance();
        for ( Plugin plugin : pluginFactory.getPlugins() ) {
            // Plugin entries follow the JVM classpath and are not de-duplicated, so a path can
            // appear twice.
            ret.addAll(  plugin.getClasspathElements() );
        }

        return ret;
    }

    /**
     * Returns the full classpath String for this TeamPage instance.
     * 
     * @return the full classpath String for this TeamPage instance.
     */
    public static final String getClasspath() {
        return StringUtil.join( getClasspathElements(), getClasspathSeparator() );
    }

    /**
     * Returns the platform-specific classpath separator, derived from the
     * <code>path.separator</code> property.
     * 
     * @return the platform-specific classpath separator, if available; a "fallback"
     * separator otherwise.
     */
    private static final String getClasspathSeparator() {
        // The ":" fallback applies only when "path.separator" is unset.
        String ret = System.getProperty( "path.separator", ":" );
        return ret;
    }

    /**
     * Returns a base directory {@link File} path for use by this invocation of the
     * current application JVM.
     * <pre>
     * The return value may be derived in the following ways (in order of precedence):
     * 1. An explicit path following the <b>-home</b> argument used in program
     *    invocation.
     * 2. A path given by the system property <b>com.bralatix.home</b>.
     * </pre>
     * 
     * @param args the {@link String []} of command-line arguments passed to the JVM.
     * 
     * @return A base directory {@link File} path as detailed above; <code>null</code>
     * if the base directory could not be determined in any of the above ways.
     */
    public static final File getHomeDirectory( String[] args ) {
        /* Attempt to parse an explicit location from startup arguments. */
        int sz = ArrayUtils.getLength( args );
        if ( sz >= 2 ) {
            int home = ArrayUtils.indexOf( args, ARG_TRACTION_HOME );
            // The first "-home" with a following value wins over the system property; a trailing
            // "-home" with no value is ignored and resolution falls through to the property.
            if ( home >= 0 && home < sz - 1 ) return new File( args[ home + 1 ] );
        }

        /* Attempt to resolve the base directory from the system property. */

        String customHome = System.getProperty( SYSTEM_PROPERTY_NAME_TRACTION_HOME );
        // A blank or whitespace-only property value counts as absent, so it never yields a File
        // for an empty path.
        if ( StringUtils.isNotBlank( customHome ) ) return new File( customHome );
        
        /* If we did not successfully resolve the base directory, indicate failure. */
        return null;
    }

    /**
     * Returns a base server {@link String} in format: [transport]://[host]:[port]
     * 
     * @return a base server {@link String} as detailed above.
     */
    public static final String getServerBaseUrlSpec() {
        /* Use the configured port, falling back to the default port. */
        GetProperty tractionDotProperties = null;
        try {
             tractionDotProperties =
                 LocalServerDataService
                 .getInstance()
                 .getServerData()
                 .getProperties();
        }
        catch ( IOException e ) {
            /* Initialize from defaults. */
            return SecurityInfo.getDefaultPort().getUrl();
        }
        
        ServerPort port = new ServerPort();
        // If the port cannot be loaded from the properties, the default port is used, the same as
        // when the properties cannot be read at all.
        if ( !port.loadInstance( tractionDotProperties ) )
            /* Initialize from defaults. */
            port = SecurityInfo.getDefaultPort();
        
        return port.getUrl();
    }

    /**
     * Returns a {@link String} indicating the identity of the platform on which
     * this instance of the application is running.
     * <p>
     * Presently, this is obtained simply by passing the value of the
     * <code>os.name</code> system property.
     * 
     * @see #SYSTEM_PROPERTY_NAME_OPERATING_SYSTEM_NAME
     * 
     * @return a {@link String} indicating the identity of the platform on which
     * this instance of the application is running.
     */
    public static final String getOperatingSystem() {
        return System.getProperty( SYSTEM_PROPERTY_NAME_OPERATING_SYSTEM_NAME );
    }

    /**
     * Returns a path to the running Java VM executable.  Unix only.
     * 
     * @return a path to the running Java VM executable.
     */
    public static final String getJavaExecutablePath() {
        StringBuilder sb = new StringBuilder();
        sb
        .append( System.getProperty( SYSTEM_PROPERTY_NAME_JAVA_HOME ) )
        .append( File.separator )
        .append( "bin" )
        .append( File.separator )
        .append( "java" );
        return sb.toString();
    }

    /**
     * Utility for adding shutdown hooks that can deal gracefully with situations in
     * which the JVM is already shutting down or permission is denied.
     *
     * @param hook the {@link Runnable} to execute at JVM shutdown.
     *
     * @return true if the shutdown hook was added, false if it was not.
     */
    public static final boolean addShutdownHook( Runnable hook ) {
        try {
            Runtime.getRuntime().addShutdownHook( new Thread( hook ) );
            return true;
        } catch ( IllegalStateException e ) {
            // addShutdownHook throws IllegalStateException once JVM shutdown has begun, so the
            // hook is skipped and false is returned rather than failing the caller.
            System.err.println(
                Thread.currentThread().getName() +
                ": WARNING: Shutdown hook not added; already shutting down." );
            return false;
        } catch ( SecurityException e ) {
            System.err.println(
                Thread.currentThread().getName() +
                ": WARNING: Shutdown hook not added; permission denied." );
            return false;
        }
    }

    /**
     * Loads the Traction.properties file from the given home directory, or from
     * the working directory if <code>home</code> is <code>null</code>.
     */
    public static final GetProperty getBaseServerProperties( File home ) throws IOException {
        File tractionDotProperties;
        if ( home == null ) {
            // A null home means the file is looked up relative to the process working directory.
            tractionDotProperties = new File( "Traction.properties" );
        } else {
            tractionDotProperties = new File( home, "Traction.properties" );
        }

        Properties props = new Properties();

        /* Ensure input is closed. */
        try (
            InputStream propertiesIn = JavaFileUtil.getBufferedInputStream( tractionDotProperties );
        ) {
            props.load( propertiesIn );
        }
        
        /* Wrap the loaded `Properties` instance in a `GetProperty`, preserving
         * multi-line property values. */
        return
        PropertyAdapters.wrapMultiLinePropertyValues(
            SimpleProperties.asGetProperty( props, "Traction.properties" ) );
    }
    
    /**
     * Like {@link #getBaseServerProperties(File)}, but returns empty properties if the
     * file does not exist and <code>null</code> on any other read error.
     */
    public static final GetProperty getBaseServerPropertiesSafe( File home ) {
        try {
            return getBaseServerProperties( home );
            
        } catch ( FileNotFoundException e ) {
            // FileNotFoundException extends IOException, so this handler must stay ahead of the
            // general IOException handler.
            System.err.println( "No Traction.properties file found yet." );
            // A missing file yields empty properties, but any other read error yields null, so
            // callers must handle both cases.
            return SimpleProperties.emptyGetProperty();
        } catch ( IOException e ) {
            e.printStackTrace( System.err );
            return null;
        }
    }

    /**
     * Variable in the JVM options that is replaced by the logs directory path in
     * {@link #getJvmOptionsValue(String)}.
     */
    private static final String JVM_OPTIONS_LOGS_DIRECTORY_VARIABLE = "<$logs$>";
    
    /**
     * Returns a {@link String} formed by processing the value of the property
     * <code>jvmoptions</code> as supplied by <code>serverProps</code> and
     * replacing, if present, the variable {@link #JVM_OPTIONS_LOGS_DIRECTORY_VARIABLE}
     * with the computed logs directory path.<br>
     * 
     * @param serverProps The {@link GetProperty} instance from which to get the value
     * of the property <code>jvmoptions</code>.
     * 
     * @return a {@link String} formed as detailed above.
     */
    public static final String getJvmOptionsValue( GetProperty serverProps ) {
        return
        getJvmOptionsValue(
            SimpleProperties
            .loadString( serverProps, "jvmoptions", "" ) );
    }

    /**
     * Returns a {@link String} formed by processing the supplied JVM options value {@link String}
     * and replacing, if present, the string {@value #JVM_OPTIONS_LOGS_DIRECTORY_VARIABLE}
     * with the computed logs directory path.
     * 
     * @param jvmOptions The {@link String} on which to work.
     * 
     * @return a {@link String} as detailed above.
     */
    public static final String getJvmOptionsValue( String jvmOptions ) {
        // The pattern is quoted because "<$logs$>" contains "$", and the replacement is quoted so
        // that backslashes or "$" in a Windows path are not read as group references.
        return
            Pattern
            .compile( Pattern.quote( JVM_OPTIONS_LOGS_DIRECTORY_VARIABLE ) )
            .matcher( jvmOptions )
            .replaceAll( Matcher.quoteReplacement( getLogsDirectoryPath() ) );
    }

    /**
     * Returns the path of the "logs" directory under the configured home directory,
     * or the relative path "logs" if no home directory is configured.
     * 
     * @return the logs directory path.
     */
    public static final String getLogsDirectoryPath() {
        File homeDirectory = Engine.config.getHome();
        if ( homeDirectory != null ) {
            File logsDirectory = new File( homeDirectory, "logs" );
            // For example, a home of "/opt/tp" gives "/opt/tp/logs".
            return logsDirectory.getPath();
        } else
        return "logs";
    }

    /**
     * Appends the JVM arguments that are required for running TeamPage to the
     * supplied command list.
     */
    public static final void addRequiredArgumentsForTeamPage( List< String > commandAndArgs ) {
        commandAndArgs.add( "-Djava.awt.headless=true" );
        
        /* Ensure UTF-8 file encoding. */
        commandAndArgs.add( "-Dfile.encoding=UTF8" );
        
        // Each option and its value are added as separate list entries because a process command
        // list expects one token per element.
        commandAndArgs.add( "--add-exports" );
        commandAndArgs.add( "java.base/sun.security.tools.keytool=ALL-UNNAMED" );
        commandAndArgs.add( "--add-exports" );
        commandAndArgs.add( "java.base/sun.security.x509=ALL-UNNAMED" );
        commandAndArgs.add( "--add-opens" );
        commandAndArgs.add( "java.base/java.lang=ALL-UNNAMED" );
        commandAndArgs.add( "-Djava.util.logging.manager=com.bralatix.sdk.util.log.JavaLogManager" );
    }

    /**
     * Migrates server properties if the server was last run with a release
     * earlier than 7.0.
     */
    public static final void migrateServerProperties() {
        ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
        // Servers last run with 7.0 or later are skipped, so the migration runs only for data from
        // earlier releases.
        if ( serverData.getLastRunWith() >= 7.0 ) {
            /* NOTE: Nothing to migrate. */
            return;
        }

        try {
            migrateServerPropertiesForPre7( serverData );

        } catch ( SettingsChangeException | RuntimeException e ) {
            System.err.println(
                Thread.currentThread().getName() +
                ": WARNING: Failed to migrate server configuration properties:" );
            e.printStackTrace( System.err );
        }
    }

    /**
     * Loads the default server properties from the template file, looking first in
     * the working directory and then in the "server" subdirectory.
     */
    public static final Properties loadDefaultServerProperties() {
        String examplePropsFileName = "Traction.properties-template";

        File defaultProps = new File( examplePropsFileName );
        // The working-directory template takes precedence over the one in "server".
        if ( defaultProps.exists() ) {
            return PropertiesUtil.loadProperties( defaultProps );
        }

        return
        PropertiesUtil.loadProperties(
            new File( new File( "server" ), examplePropsFileName ) );
    }

    /**
     * Migrates the server properties of a release earlier than 7.0.
     * 
     * @param serverData the {@link ServerDataInterpreter} whose properties to migrate.
     * 
     * @throws SettingsChangeException if the operation fails.
     */
    private static final void migrateServerPropertiesForPre7(
        ServerDataInterpreter serverData
    ) throws SettingsChangeException {
        Properties defaultProps = loadDefaultServerProperties();

        PropStore props =
            serverData.getPropStoreForReadWrite(
                BootstrapUtil.getSuperUserContext() );

        // These keys are removed outright rather than replaced with template values.
        props.removeProperty( "java.security.providers" );
        props.removeProperty( "jvmmode" );

        // If the template has no such key, getProperty returns null and that null is what gets
        // stored.
        props
        .putProperty(
            "jvmoptions",
            defaultProps.getProperty( "jvmoptions" ) );

        props
        .putProperty(
            "ciphersuites",
            defaultProps.getProperty( "ciphersuites" ) );

        int code = props.commitChanges( AdminRecord_.createInstance() );

        // Only a return code of 1 is treated as failure; every other code counts as committed.
        if ( code == 1 ) {
            throw
            new SettingsChangeException(
                "Failed to commit server properties." );
        }
    }

    /* --------------------------------------------------------------------------- */
    /**
     * Returns a stream of argument {@link String}s for further treatment as deemed
     * necessary, by parsing the value of property <code>jvmoptions</code>.
     * 
     * NOTE: Trimmed of whitespace, no empty elements.
     */
    public static final Stream< String > jvmOptions( GetProperty serverProps ) {
        return
        Arrays
        .stream(
            getJvmOptionsValue( serverProps )
            .split( " " ) )
        .map( String::trim )
        .filter( argument -> !argument.isEmpty() );
    }

    /* --------------------------------------------------------------------------- */
    /**
     * Ensures that the stream provided via the argument {@link BufferedReader} is
     * "clear" by reading and discarding any emissions that are ready.
     */
    public static final void drainWhileReady( BufferedReader reader ) {
        try {
            while ( reader.ready() ) reader.readLine();
        } catch ( IOException ignore ) { }
    }
}
