/*
 * Holds the process-wide registry of journal configurations read from the journal configuration
 * directory, and tracks which journal is selected and which one the process actually runs on.
 * getInstance(ServerData) builds the single instance once: load reads the configurations through a
 * JournalFactory, matches the "curdb" property against configuration names, falls back to the
 * NoJournalInfo placeholder, selects the result for the process and creates the logo, style and
 * icon directories. The forOtherProcess flag must be set before that first call, because load
 * reads it only then. Later lookups and filtering go through the same JournalFactory, which reset
 * replaces.
 */
package tsi.admin;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.data.ServerData;
import core.traction.sdk.ViewGenUtil_;
import core.traction.sdk.util.LabelIconFile;
import core.traction.sdk.util.LogoImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

import tsi.config.AbstractConfiguredElementFactory;
import tsi.config.Configuration_;
import tsi.config.DefaultConfiguredElementCreator;
import tsi.config.JournalConfig;
import tsi.config.JournalFactory;
import tsi.config.ObjectCreator;

/**
 * Keeps displayable list of the data sources (journals) known to TSI.
 */
public class DbList
{
	/**
	 * Directory scanned by loadJournalConfigurations; ensureJournalConfigurationDirectoryExists
	 * resolves it through Engine.config.getMappedSystemFile before creating it.
	 */
	public static final String JOURNAL_CONFIGURATION_DIRECTORY_PATH = "settings" + File.separator + "config" + File.separator + "journals";

	public static final String JOURNAL_TEMPLATE_DIRECTORY = "config" + File.separator + "journals";

	/**
	 * Builds the creator used by createJournalConfigForTesting, passing the same class as both
	 * arguments of DefaultConfiguredElementCreator.createInstance.
	 */
	private static final <J extends JournalInfo<J>, C extends JournalConfig<J>> ObjectCreator<C> getJournalConfigCreatorForTesting( Class<C> type )
	{
		return DefaultConfiguredElementCreator.createInstance( type, type );
	}

	/**
	 * Name returned by getCurrentDisplayName whenever hasCurrent is false.
	 */
	public static final String NO_JOURNAL_NAME = "no journal";

	public static final void ensureJournalConfigurationDirectoryExists() throws CannotInitializeException
	{
		// Creates the directory if it is missing; a failure surfaces as CannotInitializeException,
		// the exception class handed to checkAndCreateDir.
		JavaFileUtil.checkAndCreateDir(
				Engine.config.getMappedSystemFile( JOURNAL_CONFIGURATION_DIRECTORY_PATH ).getPath(),
				"journal configuration location",
				CannotInitializeException.class );
	}

	/**
	 * Read by load only while the singleton is being built; when true the process runs on the
	 * placeholder journal even if curdb names a real one. NoJournalInfo.use sets it.
	 */
	public static final AtomicBoolean forOtherProcess = new AtomicBoolean( false );

	private static volatile DbList instance;

	/**
	 * Lazy singleton: serverData is used only by the first call, and later calls return the
	 * existing instance and ignore the argument. Synchronization keeps two threads from both
	 * running load.
	 */
	public static synchronized DbList getInstance(
		ServerData serverData
		)
	{
		if( instance == null )
		{
			instance = createInstance( serverData );
		}
		return instance;
	}

	private static DbList createInstance(
		ServerData serverData
		)
	{
		DbList ret = new DbList();
		ret.load( serverData );
		return ret;
	}

	/**
	 * Returns null until getInstance(ServerData) has run.
	 */
	public static synchronized DbList getInstance()
	{
		return instance;
	}

	/**
	 * Rereads the configuration directory into a new JournalFactory; the selected and process
	 * journals are left as they are.
	 */
	public static synchronized void reset()
	{
		instance.loadJournalConfigurations();
	}

	/**
	 * list is the factory's journal list captured by the last load or reset. curDbNormal is the
	 * journal named by curdb, or the placeholder; curDbForProcess is the one the process runs on.
	 * hasCurrent becomes true when a configured journal is in use, or when one is forced through
	 * forceSetCurrentJournalForProcess.
	 */
	private volatile List<JournalConfig> list;
	private volatile JournalInfo<?> curDbNormal;
	private volatile JournalInfo<?> curDbForProcess;
	private volatile boolean hasCurrent;
	private volatile JournalFactory journals;

	private static final boolean hasFirstJournal()
	{
		// Checks for a file or directory named journal, resolved through
		// getFileOrHomeDirectoryRelativeFile; noJournals relies on it.
		return Engine.config.getFileOrHomeDirectoryRelativeFile( "journal" ).exists();
	}

	public boolean isEmpty()
	{
		return list.isEmpty();
	}

	public boolean hasCurrent()
	{
		return hasCurrent;
	}

	private DbList()
	{
	}

	/**
	 * Return all available databases.
	 * @return All available databases.
	 */
	public final List<JournalInfo<?>> getKnownDbs()
	{
		return getKnownDbs( null );
	}

	/**
	 * Return available databases filtered by type.
	 * If the types set is null, return all databases.
	 * @param typeAliases Type aliases used to filter the databases.
	 * @return Possibly filtered list of databases.
	 */
	public List<JournalInfo<?>> getKnownDbs( Set<String> typeAliases )
	{
		List<JournalInfo<?>> ret = new ArrayList<JournalInfo<?>>();

		for( JournalConfig<?> jc : getRegisteredConfigurations( typeAliases ) )
		{
			// Each info is created in INSPECTION mode, unlike load, which uses USE mode for the
			// current journal.
			ret.add( jc.getJournalInfo( JournalInfo.Mode.INSPECTION ) );
		}
		return ret;
	}

	public List<JournalConfig> getRegisteredConfigurations()
	{
		return getRegisteredConfigurations( null );
	}

	public final synchronized List<JournalConfig> getRegisteredConfigurations(
		Set<String> typeAliases
		)
	{
		List<JournalConfig> all = journals.getJournals();
		// With no filter, the factory's list is returned directly and skips the file-existence
		// check below.
		if( typeAliases == null )
		{
			return all;
		}

		ArrayList<JournalConfig> selected = new ArrayList<JournalConfig>();

		for( JournalConfig<?> jc : all )
		{
			String filePath = jc.getPath();
			try
			{
				// A configuration whose file is missing is dropped. For example, with aliases
				// {"x"}, an "x" configuration whose file was deleted is not selected. If the
				// existence test itself throws, the warning is logged and the configuration is
				// still matched by type alias.
				if( ! Engine.config.getFileOrHomeDirectoryRelativeFile( filePath ).exists() )
				{
					continue;
				}
			}
			catch( RuntimeException e )
			{
				Debug.logWarning(
						Debug.setup,
						e,
						"Failed to test existence of the underlying journal configuration file " + filePath );
			}

			if( typeAliases.contains( jc.getTypeAlias() ) )
			{
				selected.add( jc );
			}
		}
		return selected;
	}

	public final synchronized JournalConfig<?> getRegisteredConfiguration( String configName )
	{
		return journals.getJournal( configName );
	}

	public final JournalInfo<?> getJournalInfoByConfigurationName( String configName, JournalInfo.Mode mode )
	{
		JournalConfig<?> jc = getRegisteredConfiguration( configName );
		// An unknown name yields null rather than an exception.
		if( jc == null )
		{
			return null;
		}

		return jc.getJournalInfo( mode );
	}

	/**
	 * getCurrentSelected gives the journal chosen through curdb, and getCurrent gives the one the
	 * process runs on. They differ when forOtherProcess is set, or after
	 * forceSetCurrentJournalForProcess.
	 */
	public final JournalInfo<?> getCurrentSelected()
	{
		return curDbNormal;
	}

	public final JournalInfo<?> getCurrent()
	{
		return curDbForProcess;
	}

	public synchronized String getCurrentDisplayName()
	{
		if( hasCurrent() )
		{
			// Uses the selected journal's name even when a different journal was forced for the
			// process.
			return curDbNormal.getDisplayName();
		}
		return NO_JOURNAL_NAME;
	}

	private synchronized void loadJournalConfigurations()
	{
		journals = new JournalFactory( DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH );
		list = journals.getJournals();
	}

	private synchronized void load(
		ServerData serverData
		)
	{
		loadJournalConfigurations();

		// curdb holds a configuration name; a blank or unmatched value leaves curDbNormal null, so
		// the placeholder is chosen below.
		String curdbConfigName = SimpleProperties.loadString( serverData.getProperties(), "curdb" );

		if( StringUtils.isNotBlank( curdbConfigName ) )
		{
			for( JournalConfig<?> jc : list )
			{
				if( curdbConfigName.equals( jc.getName() ) )
				{
					curDbNormal = jc.getJournalInfo( JournalInfo.Mode.USE );
					break;
				}
			}
		}

		// Another process always works on the placeholder journal.
		if( forOtherProcess.get() )
		{
			curDbForProcess = NoJournalInfo.getInstance();
			if( curDbNormal == null )
			{
				// A configured journal stays selected for display even though the process uses the
				// placeholder.
				curDbNormal = curDbForProcess;
			}
			hasCurrent = false;
		}
		else
		{
			if( curDbNormal == null )
			{
				curDbNormal = curDbForProcess = NoJournalInfo.getInstance();
				hasCurrent = false;
			}
			else
			{
				curDbForProcess = curDbNormal;
				hasCurrent = true;
			}
		}

		// Runs the chosen journal's process-selection hook; for the placeholder this clears the db
		// path cache and creates its drafts directory.
		curDbForProcess.selectForProcess();

		// Skipped for auxiliary programs and when running outside the server directory.
		if( !Engine.env.isRunningAuxiliaryProgram() && !Engine.env.isRunningOutsideTeamPageServerDirectory() )
		{
			JavaFileUtil.checkAndCreateDir(
					Engine.config.getMappedSystemPlatformIndependentFilePath( LogoImageUtil.LOGOS_DIRECTORY_PATH ),
					"Logo Directory",
					CannotInitializeException.class );

			JavaFileUtil.checkAndCreateDir(
					Engine.config.getMappedSystemPlatformIndependentFilePath( ViewGenUtil_.CLASSIC_CSS_DIRECTORY_PATH ),
					"Styles Directory",
					CannotInitializeException.class );

			JavaFileUtil.checkAndCreateDir(
					Engine.config.getMappedSystemPlatformIndependentFilePath( LabelIconFile.LABEL_ICONS_DIRECTORY_PATH ),
					"Icons Directory",
					CannotInitializeException.class );
		}
	}

	/**
	 * Sets the current database for process level use.
	 * @param journalInfo The database to use.
	 */
	public final void forceSetCurrentJournalForProcess( JournalInfo<?> journalInfo )
	{
		curDbForProcess = journalInfo;
		// A null argument clears the process journal but leaves hasCurrent unchanged.
		if( journalInfo != null )
		{
			hasCurrent = true;
		}
	}

	/**
	 * Creates a journal config object by explicitly setting its properties, place holder, and type.
	 *
	 * @param journalConfigProps The journal config properties.
	 * @param type The type of configuration class.
	 * @return The created object.
	 */
	public final <J extends JournalInfo<J>, C extends JournalConfig<J>> C createJournalConfigForTesting(
			Map<?, ?> journalConfigProps,
			Class<C> type
			)
	{
		// Uses the fixed name "test" and a fixed path under settings/config/journals; the
		// properties map supplies every other value.
		Configuration config = new Configuration_(
				"test",
				journalConfigProps,
				JavaFileUtil.platformSpecificPath( "settings/config/journals/test.properties" ) );

		return AbstractConfiguredElementFactory.initLoader().createConfiguredObject( config, getJournalConfigCreatorForTesting( type ) );
	}

	/**
	 * @return True if there is neither an journal registered nor a ./journal file.
	 */
	public final boolean noJournals()
	{
		// True only when no configuration is registered and the journal file is also missing.
		if( getKnownDbs().isEmpty() && ! hasFirstJournal() )
		{
			return true;
		}

		return false;
	}
}
