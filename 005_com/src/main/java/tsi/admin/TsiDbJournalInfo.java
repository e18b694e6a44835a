/*
 * Describes a journal stored in one folder and wires up its helpers: the constructor builds the
 * admin, atom, processor, file and meta factories around this instance and takes shared
 * notification and account-activity trackers. Journal data and the journal properties file load
 * lazily, and onClearDataCache reloads both. loadJournalInfo hands the instance to tsiDb, and
 * getCreationDetails throws until setCreationDetailsOnLoadOrCreate has run. Directory setup
 * derives drafts, attachments and users subfolders from the supplied path and registers them with
 * FileManager. Subclasses supply the IO driver, the index backup and first-user creation.
 */
package tsi.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.TestResult;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.JournalDriverHolder;
import core.traction.journal.admin.DataServiceManager;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.JournalRecord;
import core.traction.sdk.live.CachingNotificationRecordManager;
import core.traction.sdk.live.NotificationRecordManager;
import core.traction.sdk.live.SqlDbNotificationRecordManager;
import core.traction.util.bootstrap.CannotInitializeException;
import core.traction.util.bootstrap.TractionServerType;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbAtomUtil;
import tsi.atom.data.JournalPropertiesFile;
import tsi.atom.data.TsiDbJournalData;
import tsi.atom.data.TsiDbJournalDataService;
import tsi.config.AbstractTsiDbJournalConfig;
import tsi.file.FileManager;
import tsi.file.FilePersistentQueueManager;
import tsi.file.TsiDbFileFactory;
import tsi.journal.TsiDbMeta;
import tsi.journal.dbdriver;
import tsi.sdk.Journal_;
import tsi.sdk.record.processor.TsiDbProcessorFactory;
import tsi.sdk.search.BufferedRandomAccessFileDocumentTracker;
import tsi.sdk.search.SimplePropertiesFileDetailMessages;
import tsi.tsiDb;

public abstract class TsiDbJournalInfo extends AbstractSingleFolderJournalInfo<TsiDbJournalInfo> {
	//===================================================================
	public static final String getPathFromConfig(AbstractTsiDbJournalConfig config) {
		// Reads the "path" key from the journal configuration; a missing key makes the method
		// return null instead of a resolved file.
		String path = SimpleProperties.loadString(config.getConfiguration(),"path",null);
		if (path == null) {
			return null;
		}
		// Resolves the path through the engine configuration, which handles both file paths and
		// paths relative to the home directory.
		return Engine.config.getFileOrHomeDirectoryRelativeFile(path).getPath();
	}

	/**
	 * A static cache shared by every instance; volatile so a value written by setDbPathCache is
	 * seen by other threads without locking.
	 */
	private static volatile String DB_PATH_CACHE = null;

	/**
	 * Passing null clears the cache; otherwise the cache takes that journal's current path.
	 */
	public static void setDbPathCache(TsiDbJournalInfo curdb) {
		if (curdb == null) {
			DB_PATH_CACHE = null;
		} else {
			DB_PATH_CACHE = curdb.getPath();
		}
	}

	public static String getDbPath() {
		return DB_PATH_CACHE;
	}
	//===================================================================

	private volatile JournalInfo.CreationDetails creationDetails = null;

	/**
	 * Filled on first use by getDbDotProperties and reset by onClearDataCache; volatile so a reset
	 * made on one thread is seen by the others.
	 */
	private volatile JournalPropertiesFile dbDotProperties = null;

	private final TsiDbAtomFactory atoms;
	private final TsiDbAdminFactory admin;
	private final TsiDbProcessorFactory processors;
	private final TsiDbFileFactory<TsiDbJournalInfo> files;
	private final TsiDbMeta meta;
	private final NotificationRecordManager notifications;
	private final SqlDbAccountActivityTracker accountActivity;

	//===================================================================
	// States for TsiDbJournalInfo objects
	//===================================================================

	protected TsiDbJournalInfo(AbstractTsiDbJournalConfig config, String suppliedPath) {
		super(config, suppliedPath);

		// Each factory receives this instance before the remaining final fields are assigned, but
		// after the superclass constructor has run.
		this.admin = TsiDbAdminFactory.createInstance(this);
		this.atoms = TsiDbAtomUtil.createAtomFactory(this);
		this.processors = TsiDbProcessorFactory.createInstance(this);
		this.files = TsiDbFileFactory.createInstance(this);
		this.meta = TsiDbMeta.createInstance(this);

		// The notification manager is a shared SQL-backed instance wrapped in a cache; it is only
		// initialized later, in onAfterJournalInit.
		this.notifications = CachingNotificationRecordManager.wrap(SqlDbNotificationRecordManager.getInstance());

		this.accountActivity = SqlDbAccountActivityTracker.getInstance();
	}

	//===================================================================

	public final JournalPropertiesFile getDbDotProperties() {
		// Loads on first access; an IOException is rethrown as the unchecked
		// CannotInitializeException, so callers need no throws clause.
		if(this.dbDotProperties == null) {
			try {
				this.dbDotProperties = JournalPropertiesFile.getInstance(this);
			} catch (IOException e) {
				throw new CannotInitializeException(e);
			}
		}

		return this.dbDotProperties;
	}

	public final void onClearDataCache() {
		// Clearing the field and then calling the getter forces an immediate re-read from disk
		// rather than waiting for the next access.
		this.dbDotProperties = null;
		getDbDotProperties();
		try {
			this.reInitJournalData();
		} catch (IOException e) {
			// A failed reinitialization is logged as fatal but not rethrown, so the caller
			// continues with whatever journal data remains.
			Debug.logFatal(e, "There was an unexpected problem reinitializing journal data (re-reading from disk)");
		}
	}

	@Override
	protected final TsiDbJournalData loadJournalData() throws IOException {
		// Journal data comes from the shared data service singleton, which is given this journal
		// to look up.
		return TsiDbJournalDataService.getInstance().getJournalData(this);
	}

	@Override
	public final JournalInfo.CreationDetails getCreationDetails() {
		// Stays null until setCreationDetailsOnLoadOrCreate runs during load or creation, so
		// calling this earlier is a usage error.
		if(this.creationDetails == null) {
			throw new IllegalStateException("This TsiDbJournalInfo (" + this.getName() + ") has not yet been created/loaded. There are no creation details available.");
		}

		return this.creationDetails;
	}

	@Override
	public final void loadJournalInfo() throws IOException {
		tsiDb.loadJournal(this);
	}

	/**
	 * Records the creation details of this journal when it is loaded or created.
	 */
	public final void setCreationDetailsOnLoadOrCreate(
			String licenseId,
			String ownerKey,
			String displayName,
			String journalFormatVersion,
			String tractionVersion,
			Date date,
			String userName) {
		// Each call replaces any earlier details; the values are packaged by the base class
		// helper.
		this.creationDetails = this.createSimpleCreationDetails(
				licenseId,
				ownerKey,
				displayName,
				journalFormatVersion,
				tractionVersion,
				date,
				userName);
	}

	@Override
	public final void ensureDirectoriesExist() throws CannotInitializeException {
		// Adds the separator only when it is missing, so a supplied path of "/data/j" gives
		// "/data/j/drafts" and not "/data/jdrafts".
		String dirbase = this.suppliedPath;
		if ( ! dirbase.endsWith( File.separator )) {
			dirbase += File.separator;
		}

		String dirst = (dirbase+"drafts");
		// Each subfolder is checked and created if absent, and a failure surfaces as
		// CannotInitializeException; the users folder is created but not registered with
		// FileManager.
		FileUtil.checkAndCreateDir(dirst, dirst, CannotInitializeException.class);
		FileManager.setDraftDir( dirst );

		dirst = (dirbase+"attachments");
		FileUtil.checkAndCreateDir(dirst, dirst, CannotInitializeException.class);
		FileManager.setAttachmentDir( dirst );

		dirst = (dirbase+"users");
		FileUtil.checkAndCreateDir(dirst, dirst, CannotInitializeException.class);

		FileManager.setDbDir( dirbase );
	}

	//===================================================================

	@Override
	protected final void printCustomInfo(StringBuilder sb) {
		sb.append("suppliedPath="); sb.append(this.suppliedPath); sb.append(", ");
		sb.append("dir="); sb.append(this.dir);
	}

	@Override
	protected final void appendCustomBasicFeedback(StringBuilder sb, String sep) {
		sb.append("            Path: "); sb.append(StringUtils.defaultString(this.getPath())); sb.append(sep);
	}

	@Override
	public final boolean equals(Object other) {
		// Equality is decided by dir alone, and only for TsiDbFileJournalInfo instances.
		if(other != null && other instanceof TsiDbFileJournalInfo) {
			TsiDbFileJournalInfo o = (TsiDbFileJournalInfo)other;

			// directory is enough to match
			return (o.dir.equals(this.dir));
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// The hash derives from dir alone, matching the field equals compares.
		return 31*this.dir.hashCode();
	}

	//===================================================================

	@Override
	public final boolean isLocked() {
		// Lock state is read from the lock manager owned by the journal manager, reached through
		// the admin factory.
		return this.admin.getJournalManager().getLockManager().isLocked();
	}

	@Override
	final public boolean isLocked( PrintWriter out ) throws IOException {
		if (this.isLocked()) {
			out.println("Found lockfile " + this.admin.getJournalManager().getLockManager().getLockFile());
			return true;
		}
		return false;
	}
	
	public final boolean isDirty() throws IOException {
		// this really just checks that database lock flag is set
		dbdriver driver = null;

		try {
			// Opens a fresh driver on every call; the finally block closes it even when the lock
			// check throws.
			driver = this.createIODriver();
			return driver.isLocked();
		} finally {
			if (driver != null) {
				driver.close();
			}
		}
	}

	@Override
	final public boolean isDirty( PrintWriter out ) throws IOException {
		out.println("Checking dirty flag in " + this.getPath());
		return isDirty();
	}

	//===================================================================

	@Override
	public final boolean isRdb() {
		return false;
	}

	//===================================================================

	@Override
	public final JournalDriverHolder<dbdriver,IOException> getDriverHolder() {
		// Returns a new holder on each call; its driver comes from tsiDb's shared IO driver, not
		// from createIODriver.
		return new JournalDriverHolder<dbdriver,IOException>() {
			@Override
			protected final dbdriver getInitDriver() throws IOException {
				return tsiDb.getIODriver();
			}
		};
	}

	//===================================================================

	@Override
	public final TestResult canFindAndUse() {
		final TestResult ret = new TestResult();

		// Journal data must be initialized before loadJournalInfo; any exception from either step
		// is captured in the result instead of propagating.
		try {
			this.initJournalData();
			this.loadJournalInfo();
			ret.succeeded = true;
		} catch (Exception e) {
			ret.succeeded = false;
			ret.exception = e;
		}

		return ret;
	}

	//===================================================================

	@Override
	public final void initEngineForThisJournal() throws CannotInitializeException {
		// The order matters: base engine setup first, then the persistent queue, then the
		// FileManager directories.
		this.defaultInitEngineForThisJournal( false, false );

		FilePersistentQueueManager.init();
		this.initFileManagerDirectoriesForThisJournal();		

	}

	/**
	 * Points the FileManager at this journal's directories without creating them.
	 */
	protected final void initFileManagerDirectoriesForThisJournal() {

			// Builds the same paths as ensureDirectoriesExist but creates nothing and skips the
			// users folder, so the folders must already exist.
			String dirbase = this.suppliedPath;
			if ( ! dirbase.endsWith( File.separator )) {
				dirbase += File.separator;
			}

			String dirst = (dirbase+"drafts");
			FileManager.setDraftDir( dirst );

			dirst = (dirbase+"attachments");
			FileManager.setAttachmentDir( dirst );

			FileManager.setDbDir( dirbase );
	}

	//===================================================================

	@Override
	public final DocumentTracker createDocumentTracker(SearchEngine<?,?> engine, boolean rebuild) throws IOException {
		// The index file path is built by tsiDb's IO driver from the engine's tracker name and the
		// ".idx" extension.
		final File indexFile = new File( tsiDb.iodriver.construct_dbpath(engine.getDocumentTrackerName(), ".idx") );

		final SimplePropertiesFileDetailMessages detailMessages = this.createDocumentTrackerDetailMessages(engine.getConfiguration());
		return new BufferedRandomAccessFileDocumentTracker(indexFile, detailMessages, rebuild);
	}

	private final SimplePropertiesFileDetailMessages createDocumentTrackerDetailMessages(Configuration engineConfig) throws IOException {
		// The "errors" setting names an XML file in the journal folder; for example
		// errors=indexErrors gives <path>/indexErrors.xml.
		final String name = SimpleProperties.loadString(engineConfig, "errors", null);

		if(name == null) {
			throw new IllegalStateException("No index errors name could be determined for this search engine (" + engineConfig + ").");
		}

		final File detailMessagesFile = new File(this.getPath() + File.separator + name + ".xml");

		return SimplePropertiesFileDetailMessages.getInstance(detailMessagesFile);
	}

	//===================================================================

	@Override
	public final boolean requiresRebuildOnSwitch() {
		return false;
	}

	@Override
	public final boolean requiresRebuildAfterCreation() {
		// A new journal always needs its indices rebuilt, while switching to an existing one never
		// does.
		return true;
	}

	public abstract dbdriver createIODriver() throws IOException;

	public abstract IndicesBackup getIndicesBackup();

	//===================================================================

	@Override
	public final TsiDbAtomFactory atoms() {
		return this.atoms;
	}

	@Override
	public final TsiDbAdminFactory admin() {
		return this.admin;
	}

	@Override
	public final TsiDbMeta meta() {
		return this.meta;
	}

	@Override
	public final TsiDbFileFactory<TsiDbJournalInfo> files() {
		return this.files;
	}

	@Override
	public final TsiDbProcessorFactory processors() {
		return this.processors;
	}

	@Override
	protected final Journal_ createSdkJournal() {
		return new Journal_(this);
	}

	//===================================================================

	@Override
	public final NotificationRecordManager notificationManager() {
		return this.notifications;
	}

	@Override
	public final AccountActivityTracker accountActivityTracker() {
		return this.accountActivity;
	}

	@Override
	public final void onAfterJournalInit() throws CannotInitializeException {
		// Only NORMAL servers initialize notifications, password history and account activity;
		// other server types leave all three uninitialized.
		if (Engine.traction.getType() == TractionServerType.NORMAL) {
			this.notifications.init();
			this.admin().getUserManager().getUserDataService().initPasswordHistoryManager();
			this.accountActivity.init();
		}
	}

	//===================================================================

	public abstract void createFirstUser(final JournalRecord record, final AdminRecord rec) throws IOException;

	/**
	 * Hooks the journal manager calls around admin-record changes: start hands out a fresh record,
	 * finish persists it under the user's id, and failure discards it. TsiDbJournalManager passes
	 * this object to its base class.
	 */
	public final DataServiceManager<core.traction.journal.record.AdminRecord, AdminRecord> dataServiceManager =
		new DataServiceManager<core.traction.journal.record.AdminRecord, AdminRecord>() {

			@Override
			public final AdminRecord onStartDataServiceChanges(core.traction.journal.record.AdminRecord record) {
				return new AdminRecord();
			}

			@Override
			public final void onFinishDataServiceChanges(core.traction.journal.record.AdminRecord record, AdminRecord adminRec) throws IOException {
				TsiDbManager.writeAdminRecord(record.user.id, adminRec);
			}

			@Override
			public final void onFailedDataServiceChanges(core.traction.journal.record.AdminRecord record, AdminRecord adminRec) {
				// nothing is undone on failure
			}

		};

	//===================================================================

	public final Journal_ tsiDbSdkJournal() {
		// The cast holds because createSdkJournal builds a Journal_.
		return (Journal_) this.getSdkJournal();
	}

}
