/*
 * Placeholder journal used when no real journal is selected or when another process runs. It
 * reports epoch dates, no lock or dirty state, zero size and no rebuild needs. Features that need
 * real storage throw UnsupportedOperationException, ConfigurationException or MessageException.
 * getInstance lazily creates one shared USE-mode instance, while createInstanceForPlaceholder
 * makes a separate CREATION-mode one. use() marks DbList for another process, loads the
 * placeholder and installs its factories into Engine. The journal is rooted at the relative db
 * directory, which the constructor creates.
 */
package tsi.admin;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.ExternalSessionIdManager;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.TestResult;

import core.traction.Engine;
import core.traction.journal.JournalDriver;
import core.traction.journal.JournalDriverHolder;
import core.traction.journal.Meta;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.draft.PrivateDraftManager;
import core.traction.journal.record.processor.ProcessorFactory;
import core.traction.sdk.AbstractJournalImpl;
import core.traction.sdk.NoJournal;
import core.traction.sdk.admin.PrincipalMetadataRecordManager;
import core.traction.sdk.live.NotificationRecordManager;
import core.traction.sdk.search.DocumentStatusTrackerRecordManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import tsi.atom.NoAtomFactory;
import tsi.atom.data.NoJournalData;
import tsi.config.NoJournalConfig;
import tsi.file.TsiDbFileFactory;
import tsi.sdk.record.processor.NoJournalProcessorFactory;

public final class NoJournalInfo extends AbstractSingleFolderJournalInfo<NoJournalInfo>
{
	/**
	 * Volatile, but written only inside the synchronized getInstance.
	 */
	private static volatile NoJournalInfo instance;

	public static final String DEFAULT_DB_PATH = "db";

	/**
	 * Order matters: the flag must be set before anything builds DbList. Then load(null) runs
	 * without server data, before Engine is pointed at this journal's factories.
	 */
	public static final void use()
	{
		DbList.forOtherProcess.set( true );

		NoJournalInfo noJournal = NoJournalInfo.getInstance();
		noJournal.load( null );
		noJournal.initEngineForThisJournal();
	}

	public static final NoJournalInfo createInstanceForPlaceholder()
	{
		// Not cached: each call builds a new CREATION-mode instance and so repeats the db
		// directory check.
		return new NoJournalInfo( NoJournalConfig.getInstance(), JournalInfo.Mode.CREATION );
	}

	public static final synchronized NoJournalInfo getInstance()
	{
		if( instance == null )
		{
			fillInInstance();
		}

		return instance;
	}

	private static final void fillInInstance()
	{
		instance = new NoJournalInfo( NoJournalConfig.getInstance(), JournalInfo.Mode.USE );
	}

	public static final void tryToCreateDefaultDbPath()
			throws CannotInitializeException
	{
		// DEFAULT_DB_PATH is relative, so the directory is created relative to the working
		// directory; "curdb" is the description passed to checkAndCreateDir.
		JavaFileUtil.checkAndCreateDir( DEFAULT_DB_PATH, "curdb", CannotInitializeException.class );
	}

	private final JournalInfo.CreationDetails noDetails;
	private final NoAtomFactory atoms;
	private final TsiDbFileFactory<NoJournalInfo> files;
	private final NoJournalProcessorFactory processors;

	private NoJournalInfo( NoJournalConfig config, JournalInfo.Mode mode )
	{
		// The directory is created before the factories are built, and each factory receives this
		// still-constructing instance.
		super( config, mode, DEFAULT_DB_PATH );

		tryToCreateDefaultDbPath();

		// Creation details with blank fields, the name No Journal and the construction time as the
		// date.
		noDetails = createSimpleCreationDetails( "", "", "No Journal", "", "", new Date(), "" );
		atoms = new NoAtomFactory( this );
		files = TsiDbFileFactory.createInstance( this );
		processors = new NoJournalProcessorFactory( this );
	}

	@Override
	public final String toString()
	{
		return "No Journal";
	}

	@Override
	public final Date getFirstEntryDate()
	{
		// Epoch zero serves as both first and last entry date, since the placeholder holds no
		// entries.
		return new Date( 0 );
	}

	@Override
	public final Date getLastEntryDate()
	{
		return new Date( 0 );
	}

	@Override
	public final JournalInfo.CreationDetails getCreationDetails()
	{
		return noDetails;
	}

	@Override
	public final void ensureDirectoriesExist( boolean forProcess )
			throws CannotInitializeException
	{
		File drafts = getDraftsDirectory();
		// The drafts directory is always created. Only for process use is it also made the
		// engine's temp directory, with runtime failures wrapped as CannotInitializeException.
		JavaFileUtil.checkAndCreateDir( drafts, "drafts", CannotInitializeException.class );

		if( forProcess )
		{
			try
			{
				Engine.env.setTempDirectory( drafts );
			}
			catch( RuntimeException e )
			{
				throw new CannotInitializeException( e );
			}
		}
	}

	@Override
	public final void initEngineForThisJournal()
	{
		// Assigns the journal-wide statics on Engine: first the journal itself, then the atoms,
		// admin, files and processors factories.
		Engine.journal = this;
		Engine.atoms = atoms();
		Engine.admin = admin();
		Engine.files = files();
		Engine.processors = processors();
	}

	@Override
	public final boolean requiresRebuildOnSwitch()
	{
		return false;
	}

	@Override
	public final boolean requiresRebuildAfterCreation()
	{
		return false;
	}

	@Override
	public final boolean requiresTokenizedEntryRecordContent()
	{
		return false;
	}

	@Override
	public final boolean isFulltextIndexAvailable()
	{
		return false;
	}

	@Override
	public final void onAfterJournalInit()
	{}

	@Override
	public final boolean isLocked( PrintWriter out )
			throws IOException
	{
		// Writes a note to out and reports not locked; the dirty check below does the same.
		out.println( "No current journal. Skipping lock check." );
		return false;
	}

	@Override
	public final boolean isDirty( PrintWriter out )
			throws IOException
	{
		out.println( "No current journal. Skipping dirty flag check." );
		return false;
	}

	@Override
	public final boolean isRdb()
	{
		return false;
	}

	@Override
	public final void checkWebdavMigrationAvailableX()
	{
		// Always fails for the placeholder, since there is no journal to migrate.
		throw new ConfigurationException( "Cannot migrate to WebDAV: no journal specified." );
	}

	@Override
	public final void loadJournalInfo()
	{}

	@Override
	protected final void printCustomInfo( StringBuilder sb )
	{
	}

	@Override
	protected final NoJournalData loadJournalData()
	{
		return new NoJournalData( this );
	}

	@Override
	protected final AbstractJournalImpl<NoJournalInfo> createSdkJournal()
	{
		return new NoJournal( this );
	}

	@Override
	protected final void appendCustomBasicFeedback( StringBuilder sb, String sep )
	{
		sb.append( "(No journal)" );
		sb.append( sep );
	}

	@Override
	public final TestResult canFindAndUse()
	{
		TestResult ret = new TestResult();
		ret.succeeded = true;
		return ret;
	}

	@Override
	public final JournalDriverHolder<?,?> getDriverHolder()
	{
		// Each call makes a new holder whose driver does nothing on close.
		return
			new JournalDriverHolder<NoJournalDriver, IOException>()
			{
				@Override
				public final String toString()
				{
					return "JournalDriverHolder for " + NoJournalInfo.this;
				}

				@Override
				protected final NoJournalDriver getInitDriver()
				{
					return new NoJournalDriver();
				}
			};
	}

	private static final class NoJournalDriver implements JournalDriver
	{
		NoJournalDriver()
		{}

		@Override
		public final void close()
		{}
	}

	@Override
	public final String getUnlicensedFeatureMessage( CLicenseInfo licenseInfo )
	{
		return null;
	}

	@Override
	public final NoAtomFactory atoms()
	{
		return atoms;
	}

	@Override
	public final NoJournalAdminFactory admin()
	{
		return NoJournalAdminFactory.getInstance();
	}

	@Override
	public final Meta<?,?,?,?,?,?> meta()
	{
		// Managers that need journal storage are unavailable here and throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public final TsiDbFileFactory<NoJournalInfo> files()
	{
		return files;
	}

	@Override
	public final ProcessorFactory<NoJournalInfo> processors()
	{
		return processors;
	}

	@Override
	public final NotificationRecordManager notificationManager()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final AccountActivityTracker accountActivityTracker()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final DocumentStatusTrackerRecordManager docStatusTrackerManager()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final PrivateDraftManager privateDraftManager()
	{
		throw new UnsupportedOperationException();
	}

	@Override
		public final ExternalSessionIdManager getExternalSessionIdManager()
		{
			throw new UnsupportedOperationException();
		}

		@Override
	public final PrincipalMetadataRecordManager principalMetadataManager()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean isLocked()
	{
		return false;
	}

	@Override
	protected final void setSlideConnectionParameters()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected final String getSlideInitConfigurationFilePath()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected final void onSelectedForProcess()
	{
		// Clears the TSI db path cache, then creates the drafts directory and sets it as the
		// process temp directory.
		TsiDbJournalInfo.setDbPathCache( null );
		ensureDirectoriesExist( true );
	}

	@Override
	public final long getJournalByteSize()
	{
		return 0;
	}

	@Override
	protected final void checkMigratePrincipalsSupportedX()
	{
		// Operations that need a real journal raise MessageException with a readable reason
		// instead of UnsupportedOperationException.
		throw new MessageException( "Principal migration requires a current journal." );
	}

	@Override
	public final File getAttachmentsDirectory()
	{
		throw new MessageException( "No journal is currently loaded." );
	}
}
