package tsi.journal.splitxml.admin;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.admin.ExternalSessionIdManager;
import com.bralatix.sdk.util.TestResult;

import core.traction.Engine;
import core.traction.journal.JournalDriverHolder;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.data.JournalData;
import core.traction.journal.draft.SqlDbPrivateDraftManager;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.sdk.AbstractJournalImpl;
import core.traction.sdk.admin.PrincipalMetadataRecordManager;
import core.traction.sdk.live.CachingNotificationRecordManager;
import core.traction.sdk.live.NotificationRecordManager;
import core.traction.sdk.live.SqlDbNotificationRecordManager;
import core.traction.sdk.search.DocumentStatusTrackerRecordManager;
import core.traction.sdk.search.SqlDbDocumentTrackerRecordManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import tsi.admin.AccountActivityTracker;
import tsi.admin.CLicenseInfo;
import tsi.admin.SqlDbAccountActivityTracker;
import tsi.config.AbstractSplitXmlJournalConfig;
import tsi.journal.record.processor.SplitXmlProcessorFactory;
import tsi.journal.splitxml.SplitXmlFileFactory;
import tsi.journal.splitxml.SplitXmlMeta;
import tsi.journal.splitxml.SplitXmlQueryEngine;
import tsi.journal.splitxml.atom.SplitXmlAtomFactory;
import tsi.journal.splitxml.atom.SplitXmlAtomUtil;
import tsi.journal.splitxml.atom.data.SplitXmlJournalDataService;

/**
 * Journal info base class for {@code splitxml} journals.
 * <p>
 * Depending on the mode, the constructor sets up the query engine, the atom, admin, processor
 * and file factories, the meta information and the state trackers (notifications, account
 * activity, document status, private drafts and external session ids). The state trackers are
 * the SqlDb implementations.
 * <p>
 * {@link SplitXmlFileJournalInfo} is the JournalInfo object for splitxml file-based journals.
 */
public abstract class SplitXmlJournalInfo extends JournalInfo<SplitXmlJournalInfo> {

  /** Not implemented yet. */
  public Date getFirstEntryDate() {
    throw new NotQuiteImplementedException();
  }

  /** Not implemented yet. */
  public Date getLastEntryDate() {
    throw new NotQuiteImplementedException();
  }
  
  // ------------------------------------------------------------------------------------------------------------
  // Creation details
  
  /** Returns the creation details set by {@link #setCreationDetailsOnLoadOrCreate}; throws an
   * {@code IllegalStateException} if they have not been set yet. */  
  public final CreationDetails getCreationDetails() {
    // The details are set only by the setCreationDetailsOnLoadOrCreate overloads, never by the
    // constructor.
    if (creationDetails == null) {
      throw new IllegalStateException("This SplitXmlFileJournalInfo (" + getLocation() + 
        ") has not yet been created/loaded. There are no creation details available."); 
    }
    return creationDetails;
  }
  /**
   * Volatile because creation details may be set on load by one thread and read by another.
   */
  private volatile CreationDetails creationDetails = null;
  
  /** Appends no splitxml-specific information to a journal description. */
  protected final void printCustomInfo(StringBuilder sb) {
  }
  
  /** Load journal data through the {@code SplitXmlJournalDataService}. */
  @Override
  protected final JournalData<SplitXmlJournalInfo> loadJournalData() throws IOException {
    return SplitXmlJournalDataService.getInstance().getJournalData(this);
  }
  
  /** No SDK journal implementation is provided yet; returns {@code null}. */
  @Override
  protected final AbstractJournalImpl<SplitXmlJournalInfo> createSdkJournal() {
    return null;
  }
  
  
  /** This journal implementation does not append any implementation-specific feedback.  */
  @Override
  protected final void appendCustomBasicFeedback(StringBuilder sb, String linePrefix) {
  }
  
  /** Not currently implemented; returns {@code null}. */
  @Override
  public final TestResult canFindAndUse() {
    return null;
  }
  
  /** This implementation of SplitXmlJournal never uses an RDBMS database. */
  @Override
  public final boolean isRdb() {
    return false;
  }

    
  /** Always throws a {@code ConfigurationException} telling the user that the journal's file
   * repository is already fully WebDAV compliant.
   */
  @Override
  public final void checkWebdavMigrationAvailableX() {
    throw new ConfigurationException("This journal's file repository is already " +
      "fully WebDAV compliant."); 
  }

  @Override
  public final JournalDriverHolder<?,?> getDriverHolder() {
    return null;
  }
  
//================================================================================================================
//  CLicenseInfo
//
  
  /** Returns the error message to display in the event that {@code licenseInfo} does not
   * contain 'splitxml', otherwise {@code null}.
   */
  @Override
  public final String getUnlicensedFeatureMessage(CLicenseInfo licenseInfo) {
    // Matches the exact component name "splitxml"; a null component set throws a
    // NullPointerException.
    return licenseInfo.getOtherLicensedComponents().contains("splitxml") ? 
      null : 
      "SplitXml journals require a separate licensed feature."
      ;
  }
  
//================================================================================================================
//  traction-thang engine
// 

  /**
   * Initialize the {@link Engine#traction} singleton with a default instance to use against this 
   * journal.
   */
  @Override
  public final void initEngineForThisJournal() {
    defaultInitEngineForThisJournal();
  }

  @Override
  public final boolean requiresRebuildOnSwitch() {
    return false;
  }
  
  /** Returns {@code false}. */
  public final boolean requiresRebuildAfterCreation() {
    return false;
  }
  
  /** Returns {@code true}. */
  @Override
  public final boolean requiresTokenizedEntryRecordContent() {
    return true;
  }
  
  /** Always returns {@code true}. */
  public final boolean isFulltextIndexAvailable() {
    return true;
  }

//================================================================================================================
//  constructor
//

  /** Creates the factory instances and state trackers needed for the given mode. */
  protected SplitXmlJournalInfo(AbstractSplitXmlJournalConfig config, Mode mode) {
    super(config, mode);
    
    // Only USE mode builds every collaborator; the getters below return null in the other modes.
    switch (mode) {
    // The query engine is created before the admin and atom factories, which are handed this same
    // instance.
    case USE:
      
      // store the complete composite (this)
      this.db     = SplitXmlQueryEngine.createInstance(this);
      
      // atoms
      this.admin      = SplitXmlAdminFactory.createInstance(this);
      // A caching atom factory is used only in USE mode; the other modes leave it null.
      this.atoms      = SplitXmlAtomUtil.createCachingAtomFactory(this);
      this.processors = SplitXmlProcessorFactory.createInstance(this);
      this.files      = SplitXmlFileFactory.createInstance(this);
      this.meta       = SplitXmlMeta.createInstance(this);
      
      // state trackers
      this.notifications      = CachingNotificationRecordManager.wrap(SqlDbNotificationRecordManager.getInstance());
      this.accountActivity    = SqlDbAccountActivityTracker.getInstance();
      this.docStatusTrackerManager   = SqlDbDocumentTrackerRecordManager.getInstance();
      this.privateDraftManager       = SqlDbPrivateDraftManager.getInstance();
      // This is the only tracker that gets a new instance per journal info rather than a shared
      // singleton.
      this.extSessionIdManager       = ExternalSessionIdManager.createInstance();
      break;
      
    // Creation needs processors and meta to write the initial data, but no query engine or
    // trackers.
    case CREATION:
      
      // store the complete composite (this)
      this.db     = null;
      
      // atoms
      this.admin      = null;
      this.atoms      = null;
      this.processors = SplitXmlProcessorFactory.createInstance(this);
      this.files      = null;
      this.meta       = SplitXmlMeta.createInstance(this);
      
      // state trackers
      this.notifications      = null;
      this.accountActivity    = null;
      this.docStatusTrackerManager   = null;
      this.privateDraftManager       = null;
      this.extSessionIdManager       = null;
      break;
      
    // Inspection builds nothing, so only mode-independent methods work on such an instance.
    case INSPECTION:
      // store the complete composite (this)
      this.db     = null;
      
      // atoms
      this.admin      = null;
      this.atoms      = null;
      this.processors = null;
      this.files      = null;
      this.meta       = null;
      
      // state trackers
      this.notifications      = null;
      this.accountActivity    = null;
      this.docStatusTrackerManager   = null;
      this.privateDraftManager       = null;
      this.extSessionIdManager       = null;
      break;
      
    default:
      // A null mode throws a NullPointerException at the switch before this line is reached.
      throw new IllegalArgumentException("Unrecognized/unsupported mode " + mode + ".");
    }
  }

//================================================================================================================
//  getAtomFactory
// 
  
  @Override
  public final SplitXmlAtomFactory atoms() {
    return atoms;
  } private final SplitXmlAtomFactory atoms;
  
  /**
   * Null unless the mode is USE.
   */
  public final SplitXmlAdminFactory admin() {
    return admin;
  } private final SplitXmlAdminFactory admin; 
     
  /** Returns a {@code SplitXmlMeta} to get {@code splitxml} meta information. */
  @Override
  public final SplitXmlMeta meta() {
    return meta;
  } private final SplitXmlMeta meta;

    /** Returns the {@code SplitXmlFileFactory} of this journal, or {@code null} outside
     * of use mode.
     */
    @Override
    public final SplitXmlFileFactory files() {
        // Null unless the mode is USE.
        return files;
} private final SplitXmlFileFactory files;
    
  @Override
  public final SplitXmlProcessorFactory processors() {
    // Null in INSPECTION mode.
    return processors;
  } private final SplitXmlProcessorFactory processors;

//================================================================================================================
//   live functions
//   
  
  @Override
  public final NotificationRecordManager notificationManager() {
    // Null unless the mode is USE.
    return notifications;
  } private final NotificationRecordManager notifications;
    
    
//================================================================================================================
//   admin functions
// 

  @Override
  public final AccountActivityTracker accountActivityTracker() {
    // Null unless the mode is USE.
    return accountActivity;
  } private final SqlDbAccountActivityTracker accountActivity;
  
  public final DocumentStatusTrackerRecordManager docStatusTrackerManager() {
    return docStatusTrackerManager;
  } private final SqlDbDocumentTrackerRecordManager docStatusTrackerManager;  
  
  @Override
  public final SqlDbPrivateDraftManager privateDraftManager() {
    return privateDraftManager;
  } private final SqlDbPrivateDraftManager privateDraftManager;      
                                                                     
//================================================================================================================
//   external services
// 
    
  /** The {@link ExternalSessionIdManager} of this journal. */
  @Override
  public final ExternalSessionIdManager getExternalSessionIdManager() {
    return extSessionIdManager;
  } private final ExternalSessionIdManager extSessionIdManager;
  
  @Override
  public final PrincipalMetadataRecordManager principalMetadataManager() {
    throw new NotQuiteImplementedException();
  }
  
//================================================================================================================
//  Init/shutdown
//      

  /**
   * Initializes the state trackers when the engine type is a normal one.
   */
  @Override
  public final void onAfterJournalInit() throws CannotInitializeException {
    // The trackers are null outside USE mode, so reaching here with a normal engine type in
    // another mode throws a NullPointerException.
    if (Engine.traction.getType().isNormal()) {
      // init is called on each tracker in turn; if one throws, the trackers after it are left
      // uninitialised.
      notifications.init();
      accountActivity.init();
      docStatusTrackerManager.init();
      privateDraftManager.init();
      extSessionIdManager.init();
    }
  }
  
//================================================================================================================
//  Isolation for JournalInfo store bootstrapping methods
 
  /** Always returns {@code false}. Skips this check. */
  @Override
  public final boolean isLocked(PrintWriter out) throws IOException {
    // A null writer throws a NullPointerException before the false result is returned.
    out.println("SplitXml journal. Skipping lock check.");
    return false;
  }
  
  /** Always returns {@code false}. Skips this check. */  
  @Override
  public final boolean isDirty(PrintWriter out) throws IOException {
    out.println("SplitXml journal. Skipping dirty flag check.");
    return false;
  }
  
//================================================================================================================
//  Creation details and query engine
// 
  
  public final void setCreationDetailsOnLoadOrCreate(JournalCreationRecord cr) {
    // Replaces any creation details set earlier; this is the last write that wins.
    creationDetails = createSimpleCreationDetails(cr); 
  }

  public final SplitXmlQueryEngine queryEngine() {
    // Null unless the mode is USE.
    return db;
  }

  private final SplitXmlQueryEngine db;
    
  
  /** Sets the creation details from the individual values instead of a {@link JournalCreationRecord}. */
  public final void setCreationDetailsOnLoadOrCreate(String licenseId, String ownerRef, String orgName, String version, String tdkVersion, Date creationDate, String creatorUserJournalKey) {
    // Here orgName gets the display name and creatorUserJournalKey the first user name, as passed
    // by newJournalForCreation.
    creationDetails = createSimpleCreationDetails(licenseId, ownerRef, orgName, version, tdkVersion, creationDate, creatorUserJournalKey);
  }




}
