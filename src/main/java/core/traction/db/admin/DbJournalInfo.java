/*
 * Describes one journal whose records live in a relational database and bridges the generic
 * journal layer to that database's repository managers. The constructor builds per-mode factories,
 * while identity comes later: load_ or canFindAndUse opens a short-lived RepositoryManager,
 * verifies it, reads the journal row named by the configured "jpa_journal_id" and stores its id
 * and creation details. That id drives equals, hashCode, getUuid and the forwarded JPA properties,
 * so those give useful results only after a row has been loaded. Connection and WebDAV settings
 * are read from the journal configuration on each call. The dataServiceManager field is handed to
 * DbJournalManager so that data service changes run inside a repository transaction. First and
 * last entry dates are cached unless an import or rebuild is under way.
 */
package core.traction.db.admin;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.admin.ExternalSessionIdManager;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.TestResult;
import com.bralatix.sdk.util.TestResultHandler;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.db.DbEngine;
import core.traction.db.DbFileFactory;
import core.traction.db.DbMeta;
import core.traction.db.atom.DbAtomFactory;
import core.traction.db.atom.DbAtomUtil;
import core.traction.db.atom.data.DbJournalData;
import core.traction.db.atom.data.DbJournalDataService;
import core.traction.db.jpa.JpaJournal;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.record.processor.DbProcessorFactory;
import core.traction.db.sdk.DbJournal;
import core.traction.db.sdk.DbJournalJdbcParameters;
import core.traction.db.sdk.search.DbDocumentTracker;
import core.traction.db.util.DBConstants;
import core.traction.db.util.DBVerify;
import core.traction.journal.JournalDriverHolder;
import core.traction.journal.JournalWriteReadyEvent;
import core.traction.journal.admin.DataServiceManager;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.draft.PrivateDraftManager;
import core.traction.journal.record.AdminRecord;
import core.traction.sdk.admin.PrincipalMetadataRecordManager;
import core.traction.sdk.db.JournalAuxiliaryJdbcParameters;
import core.traction.sdk.live.NotificationRecordManager;
import core.traction.sdk.search.DocumentStatusTrackerRecordManager;
import core.traction.sdk.util.FirstAndLastEntryDates;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.slide.store.impl.rdbms.JDBCStore;

import tsi.admin.AccountActivityTracker;
import tsi.admin.CLicenseInfo;
import tsi.config.JournalConfig;
import tsi.file.FilePersistentQueueManager;

public final class DbJournalInfo extends JournalInfo<DbJournalInfo>
{
  /**
   * Null until loadJournal runs. After that it is the key for equality and hashing, for UUID
   * conversion and for every JPA journal lookup.
   */
  private volatile String jpaJournalId;
  /**
   * Built once in loadJournal from the JPA row and not refreshed afterwards. getCreationDetails
   * returns null before then.
   */
  private volatile CreationDetails creationDetails;

  /**
   * These five factories are fixed by the constructor's mode switch. In modes that skip a factory
   * the field stays null, and its accessor below returns that null.
   */
  private final DbAtomFactory atoms;
  private final DbAdminFactory admin;
  private final DbProcessorFactory processors;
  private final DbFileFactory files;
  private final DbMeta meta;

  /**
   * Not volatile; the caching rules are described in firstAndLastEntryDates.
   */
  private FirstAndLastEntryDates firstAndLastEntryDates;

  // Wraps data service changes in a repository transaction.
  public final DataServiceManager<AdminRecord, Void> dataServiceManager = new DataServiceManager<AdminRecord, Void>()
  {
    // ----------------------------------------------------------
    @Override
    public final Void onStartDataServiceChanges(AdminRecord record)
    {
      // Returns null because the auxiliary type is Void. Any state lives in the repository
      // transaction manager fetched for this journal on each callback.
      DbEngine.getRepositoryTransactionManager(DbJournalInfo.this).startTransaction();
      return null;
    }

    // ----------------------------------------------------------
    @Override
    public final void onFinishDataServiceChanges(AdminRecord record, Void auxiliary)
      throws IOException
    {
      // An IOException from the commit propagates to the DataServiceManager caller.
      DbEngine.getRepositoryTransactionManager(DbJournalInfo.this).commitTransaction();
    }

    // ----------------------------------------------------------
    @Override
    public final void onFailedDataServiceChanges(AdminRecord record, Void auxiliary)
    {
      // Cancelling here discards the work begun in onStartDataServiceChanges, so it is never
      // committed.
      DbEngine.getRepositoryTransactionManager(DbJournalInfo.this).cancelTransaction();
    }
  };


  // ----------------------------------------------------------------------------
  public DbJournalInfo(JournalConfig<DbJournalInfo> config, Mode mode)
  {
    super(config, mode);

    // Each branch must assign all five final fields. USE builds every factory, CREATION builds
    // only processors and meta, and INSPECTION builds none.
    switch(mode)
    {
      case USE:
        admin = DbAdminFactory.createInstance(this);
        // In USE mode the atom factory is the caching variant produced by DbAtomUtil, not a plain
        // instance.
        atoms = DbAtomUtil.createCachingAtomFactory(this);
        processors = DbProcessorFactory.createInstance(this);
        files = DbFileFactory.createInstance(this);
        meta = DbMeta.createInstance(this);
        break;

      case CREATION:
        admin = null;
        atoms = null;
        processors = DbProcessorFactory.createInstance(this);
        files = null;
        meta = DbMeta.createInstance(this);
        break;

      case INSPECTION:
        admin = null;
        atoms = null;
        processors = null;
        files = null;
        meta = null;
        break;

      default:
        // Any Mode value without a branch fails construction here.
        throw new IllegalArgumentException("Unrecognized/unsupported mode " + mode + ".");
    }
  }


  // ----------------------------------------------------------------------------
  public static DbJournalInfo load(JournalConfig<DbJournalInfo> config, Mode mode)
  {
    // Only constructs the object. The journal row is not read here, so jpaJournalId and
    // creationDetails remain null until load_ or canFindAndUse connects.
    return new DbJournalInfo(config, mode);
  }

  // ----------------------------------------------------------------------------
  public void loadJournal(JpaJournal jpaJournal)
  {
    // Later lookups (getJpaJournal, getUuid, equals) all key on this object id.
    this.jpaJournalId = jpaJournal.getObjectId();
    // Copies the license id, owner key, display name, format and application versions, record time
    // and creator name out of the row at this moment.
    this.creationDetails = JournalInfo.createSimpleCreationDetails(
      jpaJournal.getLicenseId(), jpaJournal.getOwnerKey(), jpaJournal.getDisplayName(),
      jpaJournal.getJournalFormatVersion(), jpaJournal.getTractionVersion(),
      jpaJournal.getRecordTime(), jpaJournal.getCreateUserName());
  }


  // ----------------------------------------------------------------------------
  @Override
  protected final DbJournalData loadJournalData()
    throws IOException
  {
    // The singleton data service resolves the journal data for this info object.
    return DbJournalDataService.getInstance().getJournalData(this);
  }

  // ----------------------------------------------------------------------------
  public final GetProperty getJpaJournalProperties()
  {
    // Passes a method reference rather than a loaded journal. The JPA row is fetched through
    // getJpaJournal whenever the wrapper invokes it, not at this point.
    return DynamicForwardingGetProperty.wrap(this::getJpaJournal);
  }

  // ----------------------------------------------------------------------------
  public final UUID getUuid()
  {
    // Converts the stored string id with JdbcUtil, so it depends on loadJournal having set
    // jpaJournalId.
    return JdbcUtil.uuidFromString(jpaJournalId);
  }

  // ----------------------------------------------------------------------------
  private JpaJournal getJpaJournal()
  {
    // Uses the query manager obtained without a journal argument, unlike getRepositoryManager,
    // which passes this info.
    return DbEngine.getRepositoryQueryManager().getJournal(jpaJournalId);
  }


  // ----------------------------------------------------------------------------
  @Override
  protected void load_(TestResultHandler handler)
    throws IOException
  {
    // Connecting is the whole load step. Failures reach the handler through onFailure instead of
    // being thrown from here.
    tryToConnectToRepositoryHandler(handler);
  }


  // ----------------------------------------------------------------------------
  private final void tryToConnectToRepositoryHandler(TestResultHandler handler)
  {
    // Declared outside the try block so the finally block can close whatever was created,
    // including when a later step fails.
    RepositoryManager bootstrapRepMgr = null;

    try
    {
      // A missing "jpa_journal_id" key yields null, and that null is passed on to getJournal.
      String id = SimpleProperties.loadString(getJournalConfig().getConfiguration(), "jpa_journal_id", null);

      bootstrapRepMgr = RepositoryManager.createInstance(this);
      // Verification reports through the same handler the caller supplied, before the journal row
      // is read.
      bootstrapRepMgr.verify(handler);

      // On success this sets jpaJournalId and creationDetails from the row found under the
      // configured id.
      loadJournal(bootstrapRepMgr.getJournal(id));
    }
    catch(Exception e)
    {
      // Any exception from creating, verifying or reading is logged and passed to
      // handler.onFailure. The method itself never rethrows.
      Debug.logError(e, "Failed to create and verify repository manager");
      handler.onFailure(e);
    }
    finally
    {
      // The manager is used only for this bootstrap step and is closed on every path. Later
      // repository access goes through DbEngine instead.
      IOUtil.close(bootstrapRepMgr);
    }
  }


  // ----------------------------------------------------------------------------
  protected void printCustomInfo(StringBuilder sb)
  {
    // Appends text like "jpaJournal=abc". Before loadJournal it appends "jpaJournal=null".
    sb.append("jpaJournal="); sb.append(jpaJournalId);
  }

  // ----------------------------------------------------------------------------
  protected void appendCustomBasicFeedback(StringBuilder sb, String sep)
  {
  }

  // ----------------------------------------------------------------------------
  public File getAttachmentsDirectory()
  {
    // Callers always get a MessageException, because this journal type has no attachment
    // directory.
    throw new MessageException("No attachments directory for RDB journals.");
  }

  // ----------------------------------------------------------------------------
  public boolean containsURL(String url)
  {
    // Always false; no URL or file (see containsFile) is treated as belonging to this journal.
    return false;
  }

  // ----------------------------------------------------------------------------
  public boolean containsFile(File f)
  {
    return false;
  }

  // ----------------------------------------------------------------------------
  //
  // This is the "fallback" method for providing details on a journal in the
  // admin UI.  A DB journal can only be referred to by its JPA journal id.
  //
  protected String getFallbackDescriptionString()
  {
    return getId();
  }

  // ----------------------------------------------------------------------------
  public String getUrl()
  {
    return SimpleProperties.loadString(getJournalConfig().getConfiguration(), "jdbc_url");
  }

  // ----------------------------------------------------------------------------
  public String getUser()
  {
    return SimpleProperties.loadString(getJournalConfig().getConfiguration(), "jdbc_user");
  }

  // ----------------------------------------------------------------------------
  public String getLocation()
  {
    // Joins the two config values, for example URL "jdbc:x" and user "app" give "jdbc:x as app".
    return getUrl() + " as " + getUser();
  }
  
  // ----------------------------------------------------------------------------
  public final JournalAuxiliaryJdbcParameters createDefaultExtensionsInstance(JournalAuxiliaryJdbcParameters.Creator creator)
  {
    // Default auxiliary JDBC parameters are created incomplete and typed as Oracle; the creator's
    // caller supplies the remaining values.
    return creator.createIncomplete(JdbcUtil.JDBC_TYPE_ORACLE);
  }
  
  // ----------------------------------------------------------------------------
  protected final String getDbUrlRoot()
  {
    return "/db";
  }


  // ----------------------------------------------------------------------------
  protected final void onSelectedForProcess()
  {
    // A relative path, so it resolves against the process working directory to settings/temp.
    File defaultTempDirectory = new File(new File("settings"), "temp");
    // Creates the directory if it is missing, and raises CannotInitializeException if that fails.
    // It must exist before it is registered as the engine's temp directory.
    JavaFileUtil.checkAndCreateDir(defaultTempDirectory, "temp file location", CannotInitializeException.class);

    Engine.env.setTempDirectory(defaultTempDirectory);
  }


  // ----------------------------------------------------------------------------
  public boolean isRdb()
  {
    return true;
  }


  public final void checkWebdavMigrationAvailableX()
  {
    // Always throws a ConfigurationException, so no migration can start from this journal type.
    throw new ConfigurationException("This journal's file repository is already fully WebDAV compliant.");
  }


  // ----------------------------------------------------------------------------
  public TestResult canFindAndUse()
  {
    // Journal data is initialized first. If that throws, a failed result carrying the exception is
    // returned and no repository connection is attempted.
    try { initJournalData(); }
    catch(Exception e)
    {
      TestResult ret = new TestResult();
      ret.succeeded = false;
      ret.exception = e;
      return ret;
    }

    // The handler is also the returned TestResult: the callbacks from
    // tryToConnectToRepositoryHandler set its succeeded flag and exception directly. If neither
    // callback fires, the fields keep TestResult's defaults.
    DbVerifyTestResult handler = new DbVerifyTestResult();
    tryToConnectToRepositoryHandler(handler);

    return handler;
  }

  // ---------------------------------------------------------------
  private static class DbVerifyTestResult extends TestResult implements TestResultHandler
  {
    @Override
    public void onSuccess()
    {
      // Called on successful verification and marks the shared result as succeeded.
      succeeded = true;
    }

    @Override
    public void onFailure(Exception e)
    {
      succeeded = false;
      // Keeps the exception so canFindAndUse's caller can inspect the cause.
      exception = e;
    }
  }


  // ----------------------------------------------------------------------------
  public boolean usesRac()
  {
    // Builds JDBC parameters from the journal configuration and asks DBVerify whether RAC exists.
    // Any exception is printed to Debug.err and the method falls through to false.
    try { return new DBVerify(DbJournalJdbcParameters.loadInstance(getJournalConfig().getConfiguration())).racExists(); }
    catch(Exception ex)
    {
      Debug.err.println("There was a problem checking for RAC support:");
      ex.printStackTrace(Debug.err);
    }

    return false;
  }


  /**
   * The one extra property name that getProperties adds to the default set.
   */
  private static final String LOCATION_WEBDAV = "location_webdav";
  // ----------------------------------------------------------------------------
  public final GetProperty getProperties()
  {
    // An anonymous subclass extends the default properties with the WebDAV location and leaves
    // every other name to the superclass.
    return new DefaultJournalInfoGetProperty()
    {
      // ----------------------------------------------------------
      @Override
      public final Set<String> getPropertyNames()
      {
        // The union adds location_webdav to the inherited names. A name already present in the
        // superclass set appears only once.
        return Sets.union(
          super.getPropertyNames(),
          ImmutableSet.of(LOCATION_WEBDAV));
      }

      // ----------------------------------------------------------
      @Override
      public String getProperty(String propertyName)
      {
        // Only this name is answered locally; all others are delegated unchanged.
        if(LOCATION_WEBDAV.equals(propertyName)) return getWebdavLocation();

        return super.getProperty(propertyName);
      }
    };
  }


  // ----------------------------------------------------------------------------
  public String getWebdavUrl()
  {
    // Defaults to null when absent. With both WebDAV values missing, getWebdavLocation returns
    // "null as null" through string concatenation.
    return SimpleProperties.loadString(getJournalConfig().getConfiguration(), "jdbc_slide_url", null);
  }

  // ----------------------------------------------------------------------------
  public String getWebdavUser()
  {
    return SimpleProperties.loadString(getJournalConfig().getConfiguration(), "jdbc_slide_user", null);
  }

  // ----------------------------------------------------------------------------
  public String getWebdavLocation()
  {
    return getWebdavUrl() + " as " + getWebdavUser();
  }


  // ----------------------------------------------------------------------------
  public JournalDriverHolder<RepositoryManager, IOException> getDriverHolder()
  {
    // Each getInitDriver call creates a new RepositoryManager bound to this journal info.
    return new JournalDriverHolder<RepositoryManager, IOException>()
    {
      // ----------------------------------------------------------
      protected RepositoryManager getInitDriver() throws IOException
      {
        return RepositoryManager.createInstance(DbJournalInfo.this);
      }
    };        
  }


  // ----------------------------------------------------------------------------
  public void initEngineForThisJournal()
  {
    // The default engine setup runs before the file-based persistent queue manager is initialized.
    defaultInitEngineForThisJournal();
    FilePersistentQueueManager.init();
  }


  // ----------------------------------------------------------------------------
  public final String getUnlicensedFeatureMessage(CLicenseInfo licenseInfo)
  {
    // The Oracle check comes first, so a license without Oracle gets that message whatever the RAC
    // status. usesRac, which queries the database, runs only when the license lacks RAC, because
    // && short-circuits. A null return means no restriction.
    if(!licenseInfo.allowOracle()) return i18n.core("restricted_reason_oracle_rdb_not_allowed_message");
    else
    if(!licenseInfo.allowRac() && usesRac()) return i18n.core("restricted_reason_rac_rdb_not_allowed_message");
    else
    return null;
  }


  // ----------------------------------------------------------------------------
  public final CreationDetails getCreationDetails() { return creationDetails; }


  /**
   * Equality depends only on jpaJournalId, so two infos that have not loaded a row, with null ids,
   * compare equal.
   */
  @Override public boolean equals(Object other)
  {
    if(other instanceof DbJournalInfo)
    {
      DbJournalInfo otherJournalInfo = (DbJournalInfo)other;

      if (Objects.equals(jpaJournalId, otherJournalInfo.jpaJournalId)) return true;
    }
    return false;
  }

  // ----------------------------------------------------------------------------
  @Override
  public int hashCode()
  {
    // Hashes the same single field that equals compares, which keeps the two consistent.
    return Objects.hash(jpaJournalId);
  }


  // ----------------------------------------------------------------------------
  public final String getJpaJournalId() { return jpaJournalId; }


  // ----------------------------------------------------------------------------
  public final boolean requiresRebuildOnSwitch() { return false; }
  /**
   * Fixed answers for this journal type: no rebuild after creation, and entry content must be
   * tokenized.
   */
  public final boolean requiresRebuildAfterCreation() { return false; }
  public final boolean requiresTokenizedEntryRecordContent() { return true; }
  
  // ----------------------------------------------------------------------------
  public final boolean isFulltextIndexAvailable()
  {
    return true;
  }


  // ----------------------------------------------------------------------------
  @Override public final DbAtomFactory atoms() { return atoms; }

  // ----------------------------------------------------------------------------
  @Override public final DbAdminFactory admin() { return admin; }

  // ----------------------------------------------------------------------------
  @Override public final DbMeta meta() { return meta; }

  // ----------------------------------------------------------------------------
  @Override public final DbFileFactory files() { return files; }

  // ----------------------------------------------------------------------------
  @Override public final DbProcessorFactory processors() { return processors; }

  // ----------------------------------------------------------------------------
  @Override public final DbJournal createSdkJournal() { return new DbJournal(this); }


  // ----------------------------------------------------------------------------
  public final Date getFirstEntryDate() { return firstAndLastEntryDates().getFirstEntryDate(); }

  // ----------------------------------------------------------------------------
  public final Date getLastEntryDate() { return firstAndLastEntryDates().getLastEntryDate(); }



  // ----------------------------------------------------------------------------
  public final NotificationRecordManager notificationManager()
  {
    throw new NotQuiteImplementedException();
  }

  // ----------------------------------------------------------------------------
  public final AccountActivityTracker accountActivityTracker()
  {
    throw new NotQuiteImplementedException();
  }

  // ----------------------------------------------------------------------------
  public final DocumentStatusTrackerRecordManager docStatusTrackerManager()
  {
    // Returns a new tracker on every call rather than a shared instance.
    return new DbDocumentTracker();
  }

  // ----------------------------------------------------------------------------
  public final PrivateDraftManager privateDraftManager()
  {
    throw new NotQuiteImplementedException();
  }

  // ----------------------------------------------------------------------------
  public final ExternalSessionIdManager getExternalSessionIdManager()
  {
    throw new NotQuiteImplementedException();
  }

  // ----------------------------------------------------------------------------
  public final PrincipalMetadataRecordManager principalMetadataManager()
  {
    throw new NotQuiteImplementedException();
  }


  // ----------------------------------------------------------------------------
  public final void onAfterJournalInit()
    throws CannotInitializeException
  {
    // we consider initialization to be completed, so need to notify others.

    Engine.events.post(new JournalWriteReadyEvent());
    throw new NotQuiteImplementedException();
  }


  // ----------------------------------------------------------------------------
  public final boolean isLocked(PrintWriter out)
    throws IOException
  {
    // Writes the notice to out and reports "not locked" without checking anything.
    out.println("RDB journal. Skipping lock check.");
    return false;
  }

  // ----------------------------------------------------------------------------
  public final boolean isDirty(PrintWriter out)
    throws IOException
  {
    // Likewise reports "not dirty" after printing the notice.
    out.println("RDB journal. Skipping dirty flag check.");
    return false;
  }


  // ----------------------------------------------------------------------------
  protected final void setSlideConnectionParameters()
  {
    // Reads the WebDAV store's connection settings from the same journal configuration as the main
    // JDBC settings.
    GetProperty journalConnectionProps = getJournalConfig().getConfiguration();

    String slideDbUrl = SimpleProperties.loadString(journalConnectionProps, DBConstants.SLIDE_URL_PROP);
    // The password is read with loadLicenseEncrypted, not loadString like the URL and user.
    String slideDbPasswd = SimpleProperties.loadLicenseEncrypted(journalConnectionProps, DBConstants.SLIDE_PASSWORD_PROP);
    String slideDbUser = SimpleProperties.loadString(journalConnectionProps, DBConstants.SLIDE_USER_PROP);

    // JDBCStore's setters are static, so these defaults apply to that class process-wide. A null
    // value leaves the existing default in place.
    if(slideDbUrl != null) JDBCStore.setDefUrl(slideDbUrl);
    if(slideDbPasswd != null) JDBCStore.setDefPassword(slideDbPasswd);
    if(slideDbUser != null) JDBCStore.setDefUser(slideDbUser);
  }

  // ----------------------------------------------------------------------------
  protected final String getSlideInitConfigurationFilePath()
  {
    // Relative path; on a '/' separator system it is config/webdav/init.oracle.properties.
    return "config" + File.separator + "webdav" + File.separator + "init.oracle.properties";
  }


  // ----------------------------------------------------------------------------
  public final RepositoryManager getRepositoryManager()
  {
    // Query manager bound to this journal, in contrast with the unbound one used by getJpaJournal.
    return DbEngine.getRepositoryQueryManager(this);
  }


  // ----------------------------------------------------------------------------
  public final void doSingleTransactionOperation(Consumer<RepositoryManager> worker)
  {
    // Fetched once so the worker receives the same manager that runs the transaction.
    RepositoryManager rm = getRepositoryManager();
    // The worker runs inside a single transaction of that manager.
    rm.doSingleTransactionOperation(() -> worker.accept(rm));
  }
    
  
  // ----------------------------------------------------------------------------
  private final FirstAndLastEntryDates firstAndLastEntryDates()
  {
    // Computed once outside an import or rebuild and then cached with no synchronization. Later
    // changes to entries are not reflected, and concurrent first calls may each compute a value.
    FirstAndLastEntryDates dates = firstAndLastEntryDates;
    // The field is read once into a local, so a concurrent write cannot change the value returned
    // by this call.
    if(dates == null)
    {
      // The import/rebuild state is sampled before and after the computation. The result is cached
      // only if both samples are false, so a value computed while an import starts or ends is not
      // stored.
      boolean importing = admin.getJournalManager().isImportingOrRebuilding();
      dates = createFirstAndLastEntryDates();
      if(!importing && !admin.getJournalManager().isImportingOrRebuilding()) firstAndLastEntryDates = dates;
    }
    return dates;
  }

  // ----------------------------------------------------------------------------
  private final FirstAndLastEntryDates createFirstAndLastEntryDates()
  {
    Date first;

    // Requires admin, which exists only in USE mode. During an import or rebuild, the first date
    // is pinned to the epoch instead of being queried. That result is not cached, so the epoch
    // value does not persist after the import ends.
    if(admin.getJournalManager().isImportingOrRebuilding()) first = new Date(0);
    else
    first = getRepositoryManager().getEntryManager().getFirstEntryDate();

    // The last entry date is always queried, even during an import or rebuild.
    Date last = getRepositoryManager().getEntryManager().getLastEntryDate();

    return new FirstAndLastEntryDates(first, last);
  }
}
// end of DbJournalInfo
