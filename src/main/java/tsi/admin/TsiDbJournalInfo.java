/*
 * Base for journals held in a single folder, wiring each journal to its factories, managers,
 * properties and directories according to its mode. The constructor fills every field in USE mode,
 * only the processor factory and meta in CREATION mode, and none in INSPECTION mode, so the
 * accessors return null outside the modes that set them. A static cache holds the path of the
 * journal selected for the process, and a static data-service manager writes collected admin
 * records. The journal properties file loads lazily and is refreshed with the journal data when
 * the cache is cleared. On a normal server the SQL-backed managers are initialised after journal
 * init, and private drafts and old document trackers can be migrated from files into SQL storage.
 */
package tsi.admin;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.admin.ExternalSessionIdManager;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.NullPrintWriter;
import com.bralatix.sdk.util.TestResult;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.JournalDriverHolder;
import core.traction.journal.admin.DataServiceManager;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.draft.SqlDbPrivateDraftManager;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.sdk.admin.PrincipalMetadataRecordManager;
import core.traction.sdk.admin.SqlDbPrincipalMetadataRecordManager;
import core.traction.sdk.live.CachingNotificationRecordManager;
import core.traction.sdk.live.NotificationRecordManager;
import core.traction.sdk.live.SqlDbNotificationRecordManager;
import core.traction.sdk.search.DocumentStatusTrackerRecordManager;
import core.traction.sdk.search.NativeFulltextQuery;
import core.traction.sdk.search.SqlDbDocumentTrackerRecordManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbAtomUtil;
import tsi.atom.data.JournalPropertiesFile;
import tsi.atom.data.TsiDbJournalData;
import tsi.atom.data.TsiDbJournalDataService;
import tsi.config.AbstractTsiDbJournalConfig;
import tsi.draft.File2SqlDbPrivateDraftMigrator;
import tsi.file.FilePersistentQueueManager;
import tsi.file.TsiDbFileFactory;
import tsi.file.webdav.slide.TractionContentStore;
import tsi.fthits;
import tsi.journal.TsiDbMeta;
import tsi.journal.dbdriver;
import tsi.sdk.TsiDbJournal;
import tsi.sdk.record.processor.TsiDbProcessorFactory;
import tsi.sdk.search.BufferedRandomAccessFileDocumentTracker;
import tsi.sdk.search.SimplePropertiesFileDetailMessages;
import tsi.tsiDb;

public abstract class TsiDbJournalInfo extends AbstractSingleFolderJournalInfo<TsiDbJournalInfo> {

    /**
     * Written by setDbPathCache, which onSelectedForProcess calls, and read by getDbPath. Being
     * volatile, readers on other threads see the latest path.
     */
    private static volatile String DB_PATH_CACHE = null;

    /**
     * Its driver comes from the global tsiDb.getIODriver, not from createIODriver, and
     * getDriverHolder makes a new holder on each call.
     */
    private static class TsiDbJournalDriverHolder extends JournalDriverHolder<dbdriver,IOException> {
        @Override
        protected final dbdriver getInitDriver() throws IOException {
            final dbdriver ret = tsiDb.getIODriver();
            JavaUtil.registerCloseCleanerAction( this, ret );
            return ret;
        }
    }

    public static final String getPathFromConfig( final AbstractTsiDbJournalConfig config ) {
        // A null result means the configuration has no "path" key. Callers such as
        // journalApparentlyExists treat that as "no journal".
        final String path = SimpleProperties.loadString( config.getConfiguration(), "path" );
        if ( path == null ) {
            return null;
        }
        else {
            // The raw value is resolved through Engine.config into a File, and only its path
            // string is returned.
            return Engine.config.getFileOrHomeDirectoryRelativeFile( path ).getPath();
        }
    }

    /**
     * Passing null clears the cache, so getDbPath then returns null.
     */
    public static void setDbPathCache( final TsiDbJournalInfo curdb ) {
        if ( curdb == null ) {
            DB_PATH_CACHE = null;
        }
        else {
            DB_PATH_CACHE = curdb.getPath();
        }
    }

    public static String getDbPath() {
        return DB_PATH_CACHE;
    }

    /**
     * One cycle per batch of data-service changes: start hands out a fresh empty AdminRecord,
     * finish writes it under the acting user's id, and failure discards it without writing.
     */
    public static final DataServiceManager<core.traction.journal.record.AdminRecord,AdminRecord> DATA_SERVICE_MANAGER = new DataServiceManager<core.traction.journal.record.AdminRecord,AdminRecord>() {

        @Override
        public final AdminRecord onStartDataServiceChanges( final core.traction.journal.record.AdminRecord record ) {
            return new AdminRecord();
        }

        @Override
        public final void onFinishDataServiceChanges( final core.traction.journal.record.AdminRecord record, final AdminRecord adminRec ) throws IOException {
            // write the collected admin record for the acting user
            TsiDbManager.writeAdminRecord( record.user.id, adminRec );
        }

        @Override
        public final void onFailedDataServiceChanges( final core.traction.journal.record.AdminRecord record, final AdminRecord adminRec ) {
            ; // nothing
        }
    };

    /**
     * Double-checked lazy loading: the volatile field is read once without the lock, then checked
     * again under the lock so that only one thread loads the file. A load IOException becomes an
     * unchecked CannotInitializeException and leaves props null, so the next get tries again.
     */
    private final class OnDemandJournalPropertiesFile implements Supplier<JournalPropertiesFile> {
        private volatile JournalPropertiesFile props;

        @Override
        public final JournalPropertiesFile get() {
            JournalPropertiesFile ret = props;
            if ( ret != null ) {
                // already been initialized
                return ret;
            }
            else {
                synchronized ( this ) {
                    if ( props == null ) {
                        try {
                            props = JournalPropertiesFile.getInstance( TsiDbJournalInfo.this );
                        }
                        catch ( IOException e ) {
                            throw new CannotInitializeException( e );
                        }
                    }
                    return props;
                }
            }
        }

        /**
         * Does nothing if the file was never loaded, so clearing the cache never forces a first
         * load.
         */
        public final void refresh() {
            JournalPropertiesFile ret = props;
            if ( ret != null ) {
                try {
                    props.refresh();
                }
                catch ( IOException e ) {
                    throw new CannotInitializeException( "Failed to refresh " + props, e );
                }
            }
        }
    }

    /**
     * Null until one of the three setters below runs; getCreationDetails throws while it is null,
     * and getOriginalDisplayName returns null instead.
     */
    private volatile JournalInfo.CreationDetails creationDetails = null;


    // Journal properties
    private final OnDemandJournalPropertiesFile dbDotProperties = new OnDemandJournalPropertiesFile();

    public final JournalPropertiesFile getDbDotProperties() {
        return dbDotProperties.get();
    }

    /**
     * A failed properties refresh throws CannotInitializeException before the journal data is
     * re-read, whereas an IOException while re-reading the journal data is only logged.
     */
    public final void onClearDataCache() {
        // Refresh the data from disk (the properties file may have been changed)
        dbDotProperties.refresh();
        // Re-read the journal data from disk
        try {
            reInitJournalData();
        }
        catch ( IOException e ) {
            Debug.logFatal( e, "There was an unexpected problem reinitializing journal data (re-reading from disk)" );
        }
    }

    @Override
    protected final TsiDbJournalData loadJournalData() throws IOException {
        // The data comes from the singleton data service, keyed by this journal.
        return TsiDbJournalDataService.getInstance().getJournalData( this );
    }

    
    // Journal info

    private final TsiDbAtomFactory atoms;
    /**
     * The factories here and the managers below are final, and the constructor's mode switch
     * decides which of them are null.
     */
    private final TsiDbAdminFactory admin;
    private final TsiDbProcessorFactory processors;
    private final TsiDbFileFactory<TsiDbJournalInfo> files;
    private final TsiDbMeta meta;

    /**
     * These six SQL-backed managers are created only in USE mode and are null otherwise.
     */
    private final NotificationRecordManager notifications;
    private final BatchAccountActivityTracker accountActivity;
    private final SqlDbDocumentTrackerRecordManager docStatusTrackerManager;
    private final SqlDbPrivateDraftManager privateDraftManager;
    private final ExternalSessionIdManager extSessionIdManager;
    private final SqlDbPrincipalMetadataRecordManager principalMetadataManager;

    /**
     * Resolved once in the constructor after the mode switch, so it is set in every mode, unlike
     * the users directory, which getUsersDirectory builds anew on each call.
     */
    private final File attachmentsDirectory;

    protected TsiDbJournalInfo( final AbstractTsiDbJournalConfig config, final JournalInfo.Mode mode, final String suppliedPath ) {
        super( config, mode, suppliedPath );

        // Each case must assign every final field exactly once, which is why the CREATION and
        // INSPECTION cases set the unused ones to null explicitly.
        switch ( mode ) {
            case USE:
                this.atoms = TsiDbAtomUtil.createAtomFactory( this );
                this.admin = TsiDbAdminFactory.createInstance( this );
                this.processors = TsiDbProcessorFactory.createInstance( this );
                this.files = TsiDbFileFactory.createInstance( this );
                this.meta = TsiDbMeta.createInstance( this );

                // Notifications are read through a caching wrapper, and account activity goes
                // through a batching wrapper around the SQL tracker.
                this.notifications = CachingNotificationRecordManager.wrap( SqlDbNotificationRecordManager.getInstance() );
                this.accountActivity = BatchAccountActivityTracker.wrapInstance( SqlDbAccountActivityTracker.getInstance() );
                this.docStatusTrackerManager = SqlDbDocumentTrackerRecordManager.getInstance();
                this.privateDraftManager = SqlDbPrivateDraftManager.getInstance();
                this.extSessionIdManager = ExternalSessionIdManager.createInstance();
                this.principalMetadataManager = SqlDbPrincipalMetadataRecordManager.createInstance();

                break;

            case CREATION:
                this.atoms = null;
                this.admin = null;
                // Creating a journal needs only the processor factory and meta. The atom, admin
                // and file factories stay null, so atoms() is null for an instance from
                // newJournalForCreation.
                this.processors = TsiDbProcessorFactory.createInstance( this );
                this.files = null;
                this.meta = TsiDbMeta.createInstance( this );

                this.notifications = null;
                this.accountActivity = null;
                this.docStatusTrackerManager = null;
                this.privateDraftManager = null;
                this.extSessionIdManager = null;
                this.principalMetadataManager = null;

                break;

            case INSPECTION:
                // Inspection builds nothing, so only path-based operations such as isLocked, whose
                // lock manager is then created on demand, can be used.
                this.atoms = null;
                this.admin = null;
                this.processors = null;
                this.files = null;
                this.meta = null;

                this.notifications = null;
                this.accountActivity = null;
                this.docStatusTrackerManager = null;
                this.privateDraftManager = null;
                this.extSessionIdManager = null;
                this.principalMetadataManager = null;

                break;

            default:
                // Reached only for a mode constant not handled above, so the instance is never
                // built half-initialised.
                throw new IllegalArgumentException( "Unrecognized/unsupported mode " + mode + "." );
        }

        this.attachmentsDirectory = getSubDirectory( "attachments" );
    }

    @Override
    public final JournalInfo.CreationDetails getCreationDetails() {
        if ( creationDetails == null ) {
            // Thrown until loaded or created, for example on an instance freshly built by
            // createInstance.
            throw new IllegalStateException( "This TsiDbJournalInfo (" + getName() + ") has not yet been created/loaded. There are no creation details available." );
        }
        else {
            return creationDetails;
        }
    }

    @Override
    public final void loadJournalInfo() throws IOException {
        tsiDb.loadJournal( this );
    }

    public final void setLoadedCreationDetails( final JournalInfo.CreationDetails creationDetails ) {
        setCreationDetails( creationDetails );
    }

    public final void createFakeCreationDetailsForMissingJournalHeader() {
        // Empty strings and the current date stand in for the fields of a journal without a
        // header, so getCreationDetails returns instead of throwing.
        setCreationDetails( createSimpleCreationDetails( "", "", "", "", "", new Date(), "" ) );
    }

    public final void setCreationDetailsForNewJournal( final String licenseId, final String ownerKey, final String displayName, final String journalFormatVersion, final String tractionVersion, final Date date, final String userName ) {
        setCreationDetails( createSimpleCreationDetails( licenseId, ownerKey, displayName, journalFormatVersion, tractionVersion, date, userName ) );
    }

    private final void setCreationDetails( final JournalInfo.CreationDetails creationDetails ) {
        this.creationDetails = creationDetails;
    }

    @Override
    public final void ensureDirectoriesExist( final boolean forProcess ) throws CannotInitializeException {
        final File draftsDirectory = getDraftsDirectory();
        // The drafts directory is checked or created first because, for the process, it becomes
        // the Engine's temp directory. A RuntimeException from that step is rethrown as
        // CannotInitializeException, so callers see one exception type.
        JavaFileUtil.checkAndCreateDir( draftsDirectory, "drafts", CannotInitializeException.class );
        if ( forProcess ) {
            try {
                Engine.env.setTempDirectory( draftsDirectory );
            }
            catch ( RuntimeException e ) {
                throw new CannotInitializeException( e );
            }
        }

        JavaFileUtil.checkAndCreateDir( attachmentsDirectory, "attachments", CannotInitializeException.class );

        JavaFileUtil.checkAndCreateDir( getUsersDirectory(), "users", CannotInitializeException.class );

        if ( forProcess ) {
            // The content store root is the supplied path with a trailing separator, and it is set
            // only when the journal is used for the process.
            TractionContentStore.setRootContainerDirectoryPath( this.getSuppliedPathWithTrailingFileSeparator() );
            // The WebDAV migration (tsi.file.webdav.slide.MigrateFilesToWebdav, Migrator) finds the attachments and
            // drafts through FileManager.
            tsi.file.FileManager.setAttachmentDir( attachmentsDirectory.getPath() );
            tsi.file.FileManager.setDraftDir( draftsDirectory.getPath() );
        }
    }

    @Override
    public final File getAttachmentsDirectory() {
        return attachmentsDirectory;
    }

    public final File getUsersDirectory() {
        // Unlike the attachments directory, this is resolved again on each call.
        return getSubDirectory( "users" );
    }

    @Override
    protected final void printCustomInfo( final StringBuilder sb ) {
        sb.append( "suppliedPath=" );
        sb.append( suppliedPath );
        sb.append( " -> " );
        sb.append( suppliedDirectory );
    }

    @Override
    protected final void appendCustomBasicFeedback( final StringBuilder sb, final String sep ) {
        sb.append( "            Path: " );
            sb.append( StringUtils.defaultString( getPath() ) );
            sb.append( sep );
    }

    @Override
    public final boolean equals( final Object other ) {
        // Equality holds only against a TsiDbFileJournalInfo and compares only suppliedDirectory.
        // hashCode hashes that same field, so equal instances hash alike.
        if ( !( other instanceof TsiDbFileJournalInfo ) ) {
            return false;
        }
        else if ( Objects.equals( this.suppliedDirectory, ( (TsiDbFileJournalInfo) other ).suppliedDirectory ) ) {
            return true;
        }

        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash( suppliedDirectory );
    }

    // Stuff that does disk IO

    /**
     * Uses the journal manager's lock manager when the admin factory is available,
     * otherwise a freshly created lock manager for this journal.
     *
     * @return true if this journal has a lock.
     */
    @Override
    public final boolean isLocked() {
        // admin is non-null only in USE mode. In the other modes a new lock manager is built for
        // this journal on each call.
        if ( admin != null ) {
            return admin.getJournalManager().getLockManager().isLocked();
        }
        else {
            return TsiDbLockManager.createInstance( this ).isLocked();
        }
    }

    @Override
    public final boolean isLocked( final PrintWriter out ) throws IOException {
        // In non-USE modes this check and the lock-file lookup below each build their own lock
        // manager.
        if ( this.isLocked() ) {
            // In USE mode the journal manager's lock manager gives the lock file. In other modes a
            // new lock manager built for this journal does.
            if ( admin != null ) {
                out.println( "Found lockfile " + admin.getJournalManager().getLockManager().getLockFile() );
            }
            else {
                out.println( "Found lockfile " + TsiDbLockManager.createInstance( this ).getLockFile() );
            }
            return true;
        }
        else return false;
    }

    @Override
    public final Date getFirstEntryDate() {
        // Read from the global tsiDb.Meta, not from this instance's meta(), which is null in
        // INSPECTION mode.
        return tsiDb.Meta.getFirstEntryDate();
    }

    @Override
    public final Date getLastEntryDate() {
        return tsiDb.Meta.getLastEntryDate();
    }

    public final boolean isDirty() throws IOException {
        // The driver's lock state is taken as the dirty flag, and try-with-resources closes the
        // driver even if isLocked throws.
        try ( final dbdriver driver = createIODriver() ){
            return driver.isLocked();
        }
    }

    @Override
    public final boolean isDirty( final PrintWriter out ) throws IOException {
        out.println( "Checking dirty flag in " + getPath() );
        return isDirty();
    }

    @Override
    public final boolean isRdb() {
        return false;
    }

    @Override
    public final void checkWebdavMigrationAvailableX() {
        // Only journals whose file repository is named "file" can take the WebDAV migration. Any
        // other name means the journal has already been migrated. The check runs before the start has
        // loaded the journal's data (RunMode), so it loads them (once, as the start's own load does).
        try {
            // If the journal data cannot be read, the IOException is wrapped in a
            // ConfigurationException, the same type used for the "already migrated" case.
            initJournalData();
        } catch ( IOException e ) {
            throw new ConfigurationException( "Cannot migrate to WebDAV: the journal's data cannot be read.", e );
        }
        // With the literal on the left, a null repository name also counts as "not file" and
        // throws.
        if ( !"file".equals( getJournalDataInterpreter().getFileRepositoryName() ) ) {
            throw new ConfigurationException( "This journal's file repository is already fully WebDAV compliant." );
        }
    }

    @Override
    public final JournalDriverHolder<dbdriver,IOException> getDriverHolder() {
        // Each call returns a new holder, so holders do not share drivers through this method.
        return new TsiDbJournalDriverHolder();
    }

    @Override
    public final TestResult canFindAndUse() {
        final TestResult ret = new TestResult();

        try {
            // Journal data is initialised before the journal is loaded, and any exception, checked
            // or runtime, is stored in the result instead of being thrown, stopping at the first
            // failure.
            this.initJournalData();
            this.loadJournalInfo();
            ret.succeeded = true;
        }
        catch ( Exception e ) {
            ret.succeeded = false;
            ret.exception = e;
        }

        return ret;
    }

    @Override
    public final void initEngineForThisJournal() throws CannotInitializeException {
        defaultInitEngineForThisJournal();

        // The persistent queue manager starts only after the default engine init for this journal.
        FilePersistentQueueManager.init();
    }

    @Override
    public final boolean requiresRebuildOnSwitch() {
        return false;
    }

    @Override
    public final boolean requiresRebuildAfterCreation() {
        return true;
    }

    @Override
    public final boolean requiresTokenizedEntryRecordContent() {
        return false;
    }

    @Override
    public final boolean isFulltextIndexAvailable() {
        return fthits.indexIsAvailable();
    }

    @Override
    public boolean canUseFulltextIndex( final NativeFulltextQuery query ) {
        return fthits.canFindInItemsEfficiently( query );
    }

    /**
     * Like the other factory and manager accessors below, this returns null outside the modes in
     * which the constructor set the field.
     */
    @Override
    public final TsiDbAtomFactory atoms() {
        return atoms;
    }

    @Override
    public final TsiDbAdminFactory admin() {
        return admin;
    }

    @Override
    public final TsiDbMeta meta() {
        return meta;
    }

    @Override
    public final TsiDbFileFactory<TsiDbJournalInfo> files() {
        return files;
    }

    @Override
    public final TsiDbProcessorFactory processors() {
        return processors;
    }

    @Override
    protected final TsiDbJournal createSdkJournal() {
        return new TsiDbJournal( this );
    }

    @Override
    public final NotificationRecordManager notificationManager() {
        return notifications;
    }

    @Override
    public final AccountActivityTracker accountActivityTracker() {
        return accountActivity;
    }
    
    @Override
    public final DocumentStatusTrackerRecordManager docStatusTrackerManager() {
        return docStatusTrackerManager;
    }
    
    @Override
    public final ExternalSessionIdManager getExternalSessionIdManager() {
        return extSessionIdManager;
    }
    
    @Override
    public final PrincipalMetadataRecordManager principalMetadataManager() {
        return principalMetadataManager;
    }
    
    @Override
    public final SqlDbPrivateDraftManager privateDraftManager() {
        return privateDraftManager;
    }

    @Override
    public final void onAfterJournalInit() throws CannotInitializeException {
        // Only initialize the managers when running as a normal server.
        if ( Engine.traction.getType().isNormal() ) {
            // These fields are null outside USE mode, so this branch requires a USE-mode journal
            // whenever the server type is normal.
            this.notifications.init();
            this.admin().getUserManager().getUserDataService().initPasswordHistoryManager();
            this.accountActivity.init();
            this.docStatusTrackerManager.init();
            this.privateDraftManager.init();
            this.extSessionIdManager.init();
            this.principalMetadataManager.init();

            // Runs after all the init calls above and consults the private draft manager's install
            // status.
            migratePrivateDraftsFromFilesIfNecessary();
        }
    }

    public final TsiDbJournal tsiDbSdkJournal() {
        // createSdkJournal builds a TsiDbJournal. The cast throws ClassCastException if
        // getSdkJournalImpl returns another type.
        return (TsiDbJournal) this.getSdkJournalImpl();
    }

    // Abstracts

    public abstract dbdriver createIODriver() throws IOException;
    public abstract IndicesBackup getIndicesBackup();
    public abstract void createFirstUser( final JournalCreationRecord record, final AdminRecord rec ) throws IOException;


    // Concrete, for Webdav only

    /**
     * File journals need no Slide connection parameters.
     */
    @Override
    public final void setSlideConnectionParameters() {
        // Nothing
    }

    @Override
    public final String getSlideInitConfigurationFilePath() {
        // A relative path, e.g. config/webdav/init.filesystem.properties with a "/" separator.
        return "config" + File.separator + "webdav" + File.separator + "init.filesystem.properties";
    }

    
    // Concrete, for migrating old file journal data to the SQL DB stores

    public final String getOriginalDisplayName() {
        // Returns null while no creation details are set, instead of throwing as
        // getCreationDetails does.
        if ( this.creationDetails == null ) {
            return null;
        }
        else {
            return this.creationDetails.getDisplayName();
        }
    }

    /**
     * Any failure, including the IllegalStateException for a missing "errors" setting, is logged
     * rather than thrown. The finally block moves the old tracker aside whenever one was opened,
     * whether or not the import succeeded.
     */
    public final void migrateDocumentTracker( final SearchEngine engine ) {
        BufferedRandomAccessFileDocumentTracker oldTracker = null;
        try {
            oldTracker = createOldDocumentTracker( engine );
            if ( oldTracker != null ) {
                Debug.logImportantInfo( "Migrating old document tracker for " + engine + "(" + oldTracker + ")." );
                // docStatusTrackerManager is null outside USE mode, so this import needs a journal
                // opened for use.
                final long migratedRecordCount = docStatusTrackerManager.importRecords( engine.getName(), oldTracker.asRecords() );
                Debug.logImportantInfo( "Successfully migrated old document tracker for " + engine + "(" + oldTracker + "): " + migratedRecordCount + " records total." );
            }
        }
        catch ( Exception e ) {
            Debug.logSevere( e, "Failed to migrated old document tracker for " + engine + "(" + oldTracker + ")" );
        }
        finally {
            if ( oldTracker != null ) {
                oldTracker.moveAside();
            }
        }
    }

    private final BufferedRandomAccessFileDocumentTracker createOldDocumentTracker( final SearchEngine engine ) throws IOException {
        // The file name is the engine's document tracker name with ".idx", built through the
        // global tsiDb.iodriver. When that file is missing, the method returns null and there is
        // nothing to migrate.
        final File indexFile = new File( tsiDb.iodriver.construct_dbpath( engine.getDocumentTrackerName(), ".idx" ) );
        if ( !indexFile.exists() ) {
            return null; // ah didn't exist
        }
        else {
            return new BufferedRandomAccessFileDocumentTracker( indexFile, createDocumentTrackerDetailMessages( engine.getConfiguration() ) );
        }
    }

    private final SimplePropertiesFileDetailMessages createDocumentTrackerDetailMessages( final Configuration engineConfig ) throws IOException {
        // Uses the engine's "errors" setting; e.g. errors=idxerr under journal path P gives
        // P/idxerr.xml.
        final String name = SimpleProperties.loadString( engineConfig, "errors", null );
        if ( name == null ) {
            throw new IllegalStateException( "No index errors name could be determined for this search engine (" + engineConfig + ")." );
        }
        final File detailMessagesFile = new File( getPath() + File.separator + name + ".xml" );
        return SimplePropertiesFileDetailMessages.getInstance( detailMessagesFile );
    }




    @Override
    protected final void onSelectedForProcess() {
        // The path cache is set before the auxiliary-program check, so it is set even when
        // directory creation is skipped.
        TsiDbJournalInfo.setDbPathCache( this );

        // Create the journal directories (and set the Engine's temp dir),
        // but not when running an auxiliary program.
        if ( !Engine.env.isRunningAuxiliaryProgram() ) {
            ensureDirectoriesExist( true );
        }
    }

    @Override
    public final String getFulltextIndexInfo() {
            // Reports "none" while no full-text search is set on tsiDb, otherwise the enum-style
            // name of the current one.
            if ( tsiDb.Ftsearch == null ) {
                    return "none";
            }
            else {
                    return tsiDb.Ftsearch.name();
            }
    }





    private final void migratePrivateDraftsFromFilesIfNecessary() {
        // Migrates when the SQL draft store was freshly installed or the previous file migration
        // failed, and does nothing otherwise.
        if ( this.privateDraftManager.getInstallActionStatus().didFreshInstallation() || File2SqlDbPrivateDraftMigrator.lastPrivateDraftManagerMigrationFailed() ) {
            migratePrivateDraftsFromFiles();
        }
    }

    private final void migratePrivateDraftsFromFiles() {
        try {
            // The migrator's output goes to a null writer, and any exception is logged, so a
            // failed migration never stops journal init.
            File2SqlDbPrivateDraftMigrator.realRun( NullPrintWriter.createDefaultInstance() );
        }
        catch ( Exception e ) {
            Debug.logSevere( e, "There was a problem migrating this journal to use the SQL DB draft store" );
        }
    }

}
