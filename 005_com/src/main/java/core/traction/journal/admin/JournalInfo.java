package core.traction.journal.admin;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.ExternalSessionIdManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.db.DatabaseConnectionParametersInfo;
import com.bralatix.sdk.file.FileRepository;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.Replacement;
import com.bralatix.sdk.util.TestResult;
import com.bralatix.sdk.util.TestResultHandler;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.CachesClearedEvent;
import core.traction.journal.JournalDriverHolder;
import core.traction.journal.JournalInitializedEvent;
import core.traction.journal.JournalWriteReadyEvent;
import core.traction.journal.Meta;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.JournalData;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.draft.PrivateDraftManager;
import core.traction.journal.file.FileFactory;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.processor.ProcessorFactory;
import core.traction.sdk.AbstractJournal;
import core.traction.sdk.JournalProperties_;
import core.traction.sdk.admin.PrincipalMetadataRecordManager;
import core.traction.sdk.db.JournalAuxiliaryJdbcParameters;
import core.traction.sdk.live.NotificationRecordManager;
import core.traction.sdk.search.DocumentStatusTrackerRecordManager;
import core.traction.sdk.search.NativeFulltextQuery;
import core.traction.server.jetty.TractionContextHandler;
import core.traction.server.jetty.TractionServletHolder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.AccountActivityTracker;
import tsi.admin.CLicenseInfo;
import tsi.admin.DbList;
import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.cache.FastPermissionsCache;
import tsi.cache.PermissionsCache;
import tsi.cache.PermissionsProvider;
import tsi.cache.PrincipalCacheOnlyPermissionsCache;
import tsi.config.ConfigurationManager;
import tsi.config.JournalConfig;
import tsi.file.webdav.slide.ArchiveServlet;
import tsi.file.webdav.slide.SlideServlet;
import tsi.sdk.Context_;
import tsi.sdk.admin.principal.PrincipalUtil;

/**
 * A common wrapper for a journal database that is about to be used, or is used, by this server. There is one implementation per journal type.
 */
public abstract class JournalInfo<J extends JournalInfo<J>> implements JournalInfoMBean {

  public static final String SAMPLE_LICENSE_ID = "TSI Sample Journal";

  public static final String NO_DESC_AVAIL = "Unnamed Journal";

  private static final String PROP_NAME_UUID = "guid";

  /**
   * Gets the next record id for the specified project; returns {@code null} by default.
   */
  public TractionId_ getNextRecordId(Project_ proj, boolean preview) {
    return null;
  }

  public enum Mode {
    USE, INSPECTION, CREATION;
  }

  public interface CreationDetails {

    String getLicenseId();

    String getOwnerKey();

    String getDisplayName();

    String getJournalFormatVersion();

    String getTractionVersion();

    Date getDate();

    String getUserName();
  }

  /**
   * Creates a CreationDetails instance from the specified JournalCreationRecord.
   */
  public static final CreationDetails createSimpleCreationDetails(JournalCreationRecord record) {
    return createSimpleCreationDetails(record.tractionMetadata.licenseId, record.tractionMetadata.ownerKey,
        record.displayName, record.tractionMetadata.journalFormatVersionId,
        record.tractionMetadata.tractionVersionId, record.date, record.user.name);
  }

  /**
   * Creates a CreationDetails with the specified values.
   */
  public static final CreationDetails createSimpleCreationDetails(String licenseId, String ownerKey,
      String displayName, String journalFormatVersion, String tractionVersion, Date date, String userName) {
    return new SimpleCreationDetails(licenseId, ownerKey, displayName, journalFormatVersion, tractionVersion,
        date, userName);
  }

  private static final class SimpleCreationDetails implements CreationDetails {

    private final String licenseId;

    private final String ownerKey;

    private final String displayName;

    private final String journalFormatVersion;

    private final String tractionVersion;

    private final Date date;

    private final String userName;

    private SimpleCreationDetails(String licenseId, String ownerKey, String displayName,
        String journalFormatVersion, String tractionVersion, Date date, String userName) {
      this.licenseId = licenseId;
      this.ownerKey = ownerKey;
      this.displayName = displayName;
      this.journalFormatVersion = journalFormatVersion;
      this.tractionVersion = tractionVersion;
      this.date = date;
      this.userName = userName;
    }

    @Override
    public final String getLicenseId() {
      return licenseId;
    }

    @Override
    public final String getOwnerKey() {
      return ownerKey;
    }

    @Override
    public final String getDisplayName() {
      return displayName;
    }

    @Override
    public final String getJournalFormatVersion() {
      return journalFormatVersion;
    }

    @Override
    public final String getTractionVersion() {
      return tractionVersion;
    }

    @Override
    public final Date getDate() {
      return date;
    }

    @Override
    public final String getUserName() {
      return userName;
    }
  }

  /**
   * Whether the journal configuration is currently selected.
   */
  private volatile boolean selectedForProcess;

  /**
   * Holds the instances that should only be initialized once per journal.
   */
  private final class JournalSingletons {

    /**
     * The {@link JournalDataInterpreter} for this journal, from which we retrieve the configured {@link FileRepository} which is used to attach files to this journal.
     */
    private volatile JournalDataInterpreter journalDataInterpreter;

    /**
     * The core data about this journal.
     */
    private volatile JournalData<J> journalData;

    /**
     * The generic properties that describe this journal.
     */
    private volatile JournalProperties_ journalProperties;

    /**
     * The SDK journal instance.
     */
    private volatile AbstractJournal<J> sdkJournal;

    private volatile JournalAuxiliaryJdbcParameters jdbcAux;

    /**
     * Whether the singletons have been initialized.
     */
    private volatile boolean initialized = false;

    /**
     * Initializes the singletons unless that has already happened.
     */
    public final synchronized void init() throws IOException {
      // The initialized flag is set only after loading, so if loadJournalData or a later step
      // throws, a later call tries again.
      if (initialized) {
        return;
      }
      this.journalData = loadJournalData();
      this.journalDataInterpreter = JournalDataInterpreter.createInstance(journalData);
      this.journalProperties = JournalProperties_.forJournalDataInterpreter(journalDataInterpreter);
      this.sdkJournal = createSdkJournal();
      initialized = true;
    }

    public final void setJdbcAux(JournalAuxiliaryJdbcParameters jdbcAux) {
      this.jdbcAux = jdbcAux;
    }

    /**
     * Unlike init, this always reloads and replaces the singletons, whatever the flag says.
     */
    public final synchronized void reInit() throws IOException {
      this.journalData = loadJournalData();
      this.journalDataInterpreter = JournalDataInterpreter.createInstance(journalData);
      this.journalProperties = JournalProperties_.forJournalDataInterpreter(journalDataInterpreter);
      this.sdkJournal = createSdkJournal();
      initialized = true;
    }
  }

  private final JournalSingletons journal = new JournalSingletons();

  /**
   * The configuration of this instance.
   */
  private final JournalConfig<J> config;

  /**
   * The mode this instance operates in.
   */
  protected final Mode mode;

  /**
   * The permissions cache; {@code null} outside of {@link Mode#USE} until one is set up with a {@link PermissionsProvider}.
   */
  private volatile PermissionsCache permsCache;

  /**
   * The file repository for this journal.
   */
  private volatile FileRepository fileRepository;

  /**
   * If non-{@code null}, the current principal-migration procedure.
   */
  private volatile PrincipalMigrationProcedure principalMigration;

  /**
   * Creates a new instance.
   */
  protected JournalInfo(JournalConfig<J> config, Mode mode) {
    this.config = config;
    this.mode = mode;
    // Only USE mode starts with a cache, so getPermissionsCache() returns null in CREATION and
    // INSPECTION until getPermissionsCache(PermissionsProvider) installs one.
    this.permsCache = switch (mode) {
    case USE -> new PrincipalCacheOnlyPermissionsCache(this);
    case CREATION -> null;
    case INSPECTION -> null;
    };
  }

  /**
   * Gets the journal configuration, from which all other {@link JournalInfo} information structures are derived.
   */
  public final JournalConfig<J> getJournalConfig() {
    return config;
  }

  /**
   * Gets the mode this journal info instance is operating in.
   */
  public final Mode getMode() {
    return mode;
  }

  /**
   * Returns {@code true} if this info instance is considered the "in use" instance.
   */
  public final boolean isInUse() {
    return this.selectedForProcess;
  }

  /**
   * Returns {@code true} if this info instance is in the process of being created.
   */
  public final boolean isBeingCreated() {
    return (Engine.newJournal == this);
  }

  /**
   * Gets the creation details.
   */
  public abstract CreationDetails getCreationDetails();

  /**
   * Gets the display name from the journal data, falling back to the display name in the creation details.
   */
  public String getDisplayName() {
    final String ret = getJournalDataInterpreter().getDisplayName();
    // The creation details' name is used only when the interpreter returns null. An empty name is
    // returned as is.
    return (ret == null) ? getCreationDetails().getDisplayName() : ret;
  }

  /**
   * Gets a safe description string.
   */
  public String getDescriptionString() {
    String displayName = getDisplayName();
    if (StringUtils.isNotBlank(displayName))
      return displayName;
    else
      return getFallbackDescriptionString();
  }

  /**
   * Gets a fallback description string.
   */
  protected abstract String getFallbackDescriptionString();

  /**
   * Print out information about the specified journal.
   */
  public final String printInfo() {
    StringBuilder ret = new StringBuilder();

    // Define the basics.
    ret.append("id=").append(getId()).append(", ");
    UUID uuid = getUuid();
    if (uuid != null)
      ret.append("uuid=").append(uuid).append(", ");

    // Define the formal 'creation details' information.
    CreationDetails details = getCreationDetails();
    if (details != null) {
      ret.append("licenseID=").append(details.getLicenseId()).append(", ");
      ret.append("ownerKey=").append(details.getOwnerKey()).append(", ");
      ret.append("displayName=").append(details.getDisplayName()).append(", ");
      ret.append("journalFormatVer=").append(details.getJournalFormatVersion()).append(", ");
      ret.append("tractionVer=").append(details.getTractionVersion()).append(", ");
      ret.append("createDate=").append(details.getDate()).append(", ");
      ret.append("createUser=").append(details.getUserName()).append(", ");
    }

    // Define any additional custom information that is required.
    printCustomInfo(ret);
    return ret.toString();
  }

  /**
   * Add details that are particular to the additional implementations of JournalInfo.
   */
  protected abstract void printCustomInfo(StringBuilder ret);

  /**
   * Initializes this instance. This must be completed before the journal can be used to construct an SDK-level journal instance.
   */
  public final void load(TestResultHandler handler) {
    try {
      load_(handler);
      // Journal data is initialized only after load_ succeeds. IOExceptions from either step go to
      // the handler rather than being thrown.
      initJournalData();
    } catch (IOException e) {
      handler.onFailure(e);
    }
  }

  protected final void reInitJournalData() throws IOException {
    this.journal.reInit();
  }

  public final void initJournalData() throws IOException {
    this.journal.init();
  }

  /**
   * Loads the core data of this journal.
   */
  protected abstract JournalData<J> loadJournalData() throws IOException;

  protected abstract void load_(TestResultHandler handler) throws IOException;

  /**
   * Creates a new SDK-level journal instance.
   */
  protected abstract AbstractJournal<J> createSdkJournal();

  protected abstract void appendCustomBasicFeedback(StringBuilder text, String delim);

  public void formatForFeedback(StringBuilder text) {
    formatForFeedback(text, "\n");
  }

  /**
   * Appends the journal information section of the feedback text, with lines separated by the specified delimiter.
   */
  public void formatForFeedback(StringBuilder text, String delim) {
    CreationDetails details = this.getCreationDetails();
    String createDate = "";
    // Only the date is null-checked. The details object itself must be non-null here, unlike in
    // printInfo.
    if (details.getDate() != null) {
      createDate = details.getDate().toString();
    }
    CLicenseInfo.formatFeedbackSectionTitle(text, "Journal Information");
    text.append(delim);
    appendCustomBasicFeedback(text, delim);
    text.append("     Description: ").append(StringUtils.defaultString(getDisplayName()));
    text.append(delim);
    UserDirectory userdir = AuthProvider.getCurrentUserDirectory();
    text.append("  User Directory: ").append(userdir.getDisplayName()).append(" (").append(userdir.getName()).append(")");
    text.append(delim);
    text.append(" File Repository: ").append(this.getFileRepository().getDisplayName());
    text.append(delim);
    // The account and project counts use admin() unconditionally, with no isCurrent() check like
    // the one in the property accessors.
    text.append(" Active Accounts: ").append(this.admin().getUserManager().getUserCount().getActive());
    text.append(delim);
    text.append(" Active Projects: ").append(this.admin().getProjectManager().getProjectCount().getActive());
    text.append(delim);
    text.append("     Entry Count: ").append(countEntries());
    text.append(delim);
    text.append("      License ID: ").append(StringUtils.defaultString(details.getLicenseId()));
    text.append(delim);
    text.append("        Owner ID: ").append(StringUtils.defaultString(details.getOwnerKey()));
    text.append(delim);
    text.append("  Journal Format: ").append(StringUtils.defaultString(details.getJournalFormatVersion()));
    text.append(delim);
    text.append("Traction Version: ").append(StringUtils.defaultString(details.getTractionVersion()));
    text.append(delim);
    text.append("   Creation Date: ").append(createDate);
    text.append(delim);
    text.append("      Created By: ").append(StringUtils.defaultString(details.getUserName()));
    text.append(delim);
    text.append(delim);
  }

  /**
   * Gets the file repository.
   */
  public final FileRepository getFileRepository() {
    return fileRepository;
  }

  /**
   * Gets the attachments directory.
   */
  public abstract File getAttachmentsDirectory();

  /**
   * Sets up the file repository, if none is set yet, without configuring WebDAV.
   */
  public final void configureFileRepositoryNoWebdav() {
    // This never replaces an existing repository. Use updateFileRepository to reload it.
    if (this.fileRepository == null)
      updateFileRepository();
  }

  /**
   * Creates and initializes the file repository configured in the journal data.
   */
  private final void updateFileRepository() {
    FileRepository use = getJournalDataInterpreter().createFileRepository();
    if (use == null)
      throw new ConfigurationException("No FileRepository could be loaded for this journal.");
    // The repository is initialized before it is published, so readers never see an uninitialized
    // one.
    use.init();
    this.fileRepository = use;
  }

  /**
   * Gets the ID defined by the user when the journal was configured.
   * 
   * @return the ID.
   */
  public String getId() {
    return config.getName();
  }

  /**
   * Gets the {@link UUID} for this journal, stored in the configuration under {@link #PROP_NAME_UUID}.
   */
  public UUID getUuid() {
    return SimpleProperties.loadUuid(config.getConfiguration(), PROP_NAME_UUID);
  }

  /**
   * Returns the raw count of entries in all projects for this journal, taken as the last entry ID plus one for each project.
   */
  public long getRawEntryCount() {
    long total = 0;
    for (Project_ project : atoms().getProjects()) {
      // Entry ids are taken to start at 0, so a project whose last id is 9 counts as 10. A project
      // with no entries adds its last id plus one, which is 0 if that id is -1.
      total += project.getLastEntryId() + 1;
    }
    return total;
  }

  /**
   * Returns a count for this journal by project.
   */
  public String countEntries() {
    ProjectManager<?, ?> mgr = admin().getProjectManager();
    StringBuilder sb = new StringBuilder();
    // The total is an int, so very large per-project counts can wrap.
    int total = 0;
    // Project ids 0 through the last id inclusive are visited. The result reads like "3+0+7=10".
    for (int id = 0, cur, max = mgr.getLastProjectId(); id <= max; ++id) {
      try {
        // Any failure, including an Error, counts as 0 entries for that project so that the
        // summary is always produced.
        cur = mgr.getEntryCount(id);
      } catch (Throwable t) {
        cur = 0;
      }
      if (id == 0)
        sb.append(cur);
      else
        sb.append("+").append(cur);
      total += cur;
    }
    sb.append("=").append(total);
    return sb.toString();
  }

  /**
   * Gets the property names for basic journal information.
   */
  private static final String[] basicJournalInfoPropertyNames() {
    String[] ret = {
        "current",                      // 0 Boolean property that indicates whether or not this is the currently active journal.
        "licenseid",                    // 1 Creation info.
        "ownerkey",                     // 2 Creation info.
        "display_name",                 // 3 Creation info.
        "journalformatversion",         // 4 Creation info.
        "creationtractionversion",      // 5 Creation info.
        "creationdate",                 // 6 Creation info.
        "creationuser",                 // 7 Creation info.
        "filerepository",               // 8 File repository display name. Alias = attachmentstore.
        "userdirectory",                // 9 User directory display name.
        "location",                     // 10 Journal data location.
        "config_display_name",          // 11 Config info.
        "config_name",                  // 12 Config info.
        "rdb",                          // 13 Boolean property that indicates whether or not this journal uses a relational database.
        "type",                         // 14 The configured type alias.
        "count_projects_all",           // 15 Count of projects. Alias = count_projects.
        "count_projects_formatted",     // 16 Alias = count_projects_all_formatted.
        "count_projects_active",        // 17 Count of active projects.
        "count_projects_active_formatted", //18
        "count_projects_inactive",      // 19 Count of inactive projects.
        "count_projects_inactive_formatted", //20 
        "count_users_all",              // 21 Count of users. Alias = count_users.
        "count_users_all_formatted",    // 22
        "count_users_active",           // 23 Count of active users.
        "count_users_active_formatted", // 24
        "count_users_inactive",         // 25 Count of inactive users.
        "count_users_inactive_formatted", // 26 
        "count_entries",                // 27 Count of project entries.
        "count_entries_formatted",      // 28
    };
    return ret;
  }

  /**
   * Gets a property interface which provides read access to the journal information.
   * 
   * @return a {@link GetProperty} for reading the journal information.
   */
  public abstract GetProperty getProperties();

  public abstract TestResult canFindAndUse();

  protected class DefaultJournalInfoGetProperty implements GetProperty {

    public DefaultJournalInfoGetProperty() {}

    @Override
    public String[] getPropertyNames() {
      return basicJournalInfoPropertyNames();
    }

    @Override
    public String getProperty(String propertyName) {
      String s;
      switch (StringUtils.defaultString(propertyName)) {
      case "current" -> s = NativeTypeConversion.booleanToString(isCurrent());
      case "licenseid" -> s = getCreationDetails().getLicenseId();
      case "ownerkey" -> s = getCreationDetails().getOwnerKey();
      case "display_name" -> s = getCreationDetails().getDisplayName();
      case "journalformatversion" -> s = getCreationDetails().getJournalFormatVersion();
      case "creationtractionversion" -> s = getCreationDetails().getTractionVersion();
      // This passes the creation date to the formatter without a null check, unlike
      // formatForFeedback.
      case "creationdate" -> s = DateFormats.getDateTimeInstance(0, 0).format(getCreationDetails().getDate());
      case "creationuser" -> s = getCreationDetails().getUserName();
      case "filerepository", "attachmentstore" -> s = getFileRepositoryDisplayName();
      case "userdirectory" -> s = getUserDirectoryDisplayName();
      case "location" -> s = getLocation();
      case "config_display_name" -> s = config.getDisplayName();
      case "config_name" -> s = config.getConfiguration().getName();
      case "rdb" -> s = NativeTypeConversion.booleanToString(isRdb());
      case "type" -> s = config.getTypeAlias();
      case "count_projects", "count_projects_all" -> s = getCountIntString(getProjectCount().getTotal());
      case "count_projects_formatted", "count_projects_all_formatted" -> s = getCountWholeNumberString(getProjectCount().getTotal());
      case "count_projects_active" -> s = getCountIntString(getProjectCount().getActive());
      case "count_projects_inactive" -> s = getCountIntString(getProjectCount().getInactive());
      case "count_projects_active_formatted" -> s = getCountWholeNumberString(getProjectCount().getActive());
      case "count_projects_inactive_formatted" -> s = getCountWholeNumberString(getProjectCount().getInactive());
      case "count_users", "count_users_all" -> s = getCountIntString(getUserCount().getTotal());
      case "count_users_active" -> s = getCountIntString(getUserCount().getActive());
      case "count_users_inactive" -> s = getCountIntString(getUserCount().getInactive());
      case "count_users_formatted", "count_users_all_formatted" -> s = getCountWholeNumberString(getUserCount().getTotal());
      case "count_users_active_formatted" -> s = getCountWholeNumberString(getUserCount().getActive());
      case "count_users_inactive_formatted" -> s = getCountWholeNumberString(getUserCount().getInactive());
      case "count_entries" -> s = getCountLongString(getRawEntryCount());
      case "count_entries_formatted" -> s = getCountWholeNumberString(getRawEntryCount());
      default -> s = null;
      }
      return s;
    }

    private final String getUserDirectoryDisplayName() {
      // For a journal that is not current, the directory name is resolved through the configured
      // user directories, because the global current directory belongs to another journal.
      return isCurrent() ? AuthProvider.getCurrentUserDirectory().getDisplayName() : ConfigurationManager.getUserDirectories().getUserDirectoryDisplayName(getJournalDataInterpreter().getUserDirectoryName());
    }

    private final String getFileRepositoryDisplayName() {
      FileRepository store = getFileRepository();
      if (store == null) {
        // When no repository has been set up yet, the configured "attachmentstore" property is
        // used to look one up by name. "?" means neither source gave one.
        String storeName = getJournalProperties().getProperty("attachmentstore");
        store = ConfigurationManager.getFileRepositories().getRepository(storeName);
        if (store == null)
          return "?";
      }
      return store.getDisplayName();
    }

    private final AtomCounts getProjectCount() {
      // For a journal that is not current, counts are -1, which the formatters below render as
      // "?".
      return isCurrent() ? JournalInfo.this.admin().getProjectManager().getProjectCount() : new SimpleAtomCounts(-1, -1);
    }

    private final AtomCounts getUserCount() {
      return isCurrent() ? JournalInfo.this.admin().getUserManager().getUserCount() : new SimpleAtomCounts(-1, -1);
    }

    private final long getRawEntryCount() {
      return isCurrent() ? JournalInfo.this.getRawEntryCount() : -1;
    }

    private final String getCountIntString(int count) {
      return (count >= 0) ? NativeTypeConversion.intToString(count) : "?";
    }

    private final String getCountLongString(long count) {
      return (count >= 0) ? NativeTypeConversion.longToString(count) : "?";
    }

    private final String getCountWholeNumberString(long count) {
      return (count >= 0) ? NumberFormats.getFormattedWholeNumber(count) : "?";
    }
  }

  /**
   * Returns {@code true} if this journal owns the file pointed to by the specified {@link String} url; {@code false} for a {@code null} url.
   */
  public boolean containsURL(String url) {
    if (url == null)
      return false;
    // A leading slash is removed so that the default getFileForUrl resolves a relative path.
    return containsFile(getFileForUrl(StringUtils.removeStart(url, "/")));
  }

  /**
   * Gets the file for the URL. The default behavior treats the URL as a relative path; override this method when that is not the case.
   */
  protected File getFileForUrl(String url) {
    return new File(JavaFileUtil.platformSpecificPath(url));
  }

  /**
   * Returns {@code true} if this journal owns the file pointed to by the specified {@link File}.
   */
  public abstract boolean containsFile(File file);

  /**
   * Gets the {@link JournalDataInterpreter} corresponding to this journal's data interpreter.
   */
  public final JournalDataInterpreter getJournalDataInterpreter() {
    return journal.journalDataInterpreter;
  }

  /**
   * Gets the {@link JournalData} for the journal represented by this {@link JournalInfo} instance.
   */
  public final JournalData<J> getJournalData() {
    return journal.journalData;
  }

  /**
   * Gets the {@link JournalProperties_} which provide generic access to journal properties.
   */
  public final JournalProperties_ getJournalProperties() {
    return journal.journalProperties;
  }

  /**
   * Gets the {@link AbstractJournal} for the journal represented by this {@link JournalInfo} instance.
   */
  public final AbstractJournal<J> getSdkJournal() {
    return journal.sdkJournal;
  }

  /**
   * Gets a string describing where the journal is persisted.
   */
  public abstract String getLocation();

  /**
   * Creates this journal's default database extensions instance if it has one.
   */
  public abstract JournalAuxiliaryJdbcParameters createDefaultExtensionsInstance(JournalAuxiliaryJdbcParameters.Creator creator);

  /**
   * Generates a URL to a database resource: the root from {@link #getDbUrlRoot()}, followed by the specified path, joined with a slash if the path does not start with one.
   * 
   * @param pathInDb
   *          the path to a database resource
   * @return the database connection string, or {@code null} if the path is {@code null}.
   */
  public final String getDbUrl(String pathInDb) {
    if (pathInDb == null)
      return null;
    StringBuilder ret = new StringBuilder(this.getDbUrlRoot());
    // Example: root "jdbc:x" with "db" gives "jdbc:x/db", with "/db" gives "jdbc:x/db", and with
    // "" gives "jdbc:x/".
    if (pathInDb.isEmpty() || (pathInDb.charAt(0) != '/'))
      ret.append('/');
    ret.append(pathInDb);
    return ret.toString();
  }

  /**
   * Gets the root of the database connection URLs for this journal.
   */
  protected abstract String getDbUrlRoot();

  /**
   * Marks this configuration as selected for this process.
   */
  public final void selectForProcess() {
    this.selectedForProcess = true;
    onSelectedForProcess();
  }

  protected void onSelectedForProcess() {}

  /**
   * Default initialization of Engine for this journal.
   */
  protected final void defaultInitEngineForThisJournal() {
    // Listen for admin events such as cache clears.
    ServerAdmin.events.register(getAdminEventListener());

    // Set engine singletons.
    Engine.journal = this;
    Engine.atoms = JournalInfo.this.atoms();
    Engine.admin = JournalInfo.this.admin();
    Engine.meta = JournalInfo.this.meta();
    Engine.files = JournalInfo.this.files();
    Engine.processors = JournalInfo.this.processors();

    // Load the auxiliary database parameters.
    JournalAuxiliaryJdbcParameters jdbcAux = JournalAuxiliaryJdbcParameters.loadMainInstance(JournalInfo.this);
    if (jdbcAux.isDefault()) {
      Debug.logImportantInfo("Using default database service for auxiliary tables.");
    } else {
      Debug.logImportantInfo("Using " + jdbcAux.getType() + " database service at " + jdbcAux.getUrl() + " for auxiliary tables.");
    }
    // The auxiliary JDBC parameters are only set here. Until then getAuxiliaryJdbcVal returns
    // null.
    this.journal.setJdbcAux(jdbcAux);
  }

  /**
   * Returns {@code true} if this is an rdb-based journal, {@code false}o/w.
   */
  public abstract boolean isRdb();

  /**
   * Checks that WebDAV migration is available for this journal.
   * 
   * @throws MessageException
   *           if WebDAV is not permitted
   */
  public abstract void checkWebdavMigrationAvailableX();

  /**
   * Gets the {@link JournalDriverHolder} for this wrapper.
   */
  public abstract JournalDriverHolder<?, ?> getDriverHolder();

  /**
   * Gets a message that describes that a feature has not been licensed.
   */
  public abstract String getUnlicensedFeatureMessage(CLicenseInfo licenseInfo);

  /**
   * Initializes the Engine for this instance.
   */
  public abstract void initEngineForThisJournal();

  /**
   * Migrates journal property names if the program last ran on this journal with a version before 6.111.
   * 
   * @param lastRunWith
   *          is the version with which the program was run on this journal the last time it was run
   */
  public final void migrateAnyJournalProperties(double lastRunWith) throws IOException {
    // Journals last run with 6.111 or later skip the migration. The comparison is on a double, so
    // a version such as 6.2 counts as less than 6.111.
    if (lastRunWith >= 6.111)
      return;

    Debug.logImportantInfo("Performing journal property migrations (last run with " + lastRunWith + ").");

    admin().getJournalManager().migratePropertyNames();

    Debug.logImportantInfo("Journal property migrations complete.");
  }

  /**
   * Gets whether this journal should be rebuilt when opened.
   */
  public abstract boolean requiresRebuildOnSwitch();

  /**
   * Gets whether this journal should be rebuilt after being created.
   */
  public abstract boolean requiresRebuildAfterCreation();

  /**
   * Gets whether this journal builds a full text index database by scanning content of journal resources.
   */
  public abstract boolean requiresTokenizedEntryRecordContent();

  /**
   * Returns whether this journal uses a full text index database.
   */
  public abstract boolean isFulltextIndexAvailable();

  /**
   * Gets whether the specified query can be run against a full text index database provided by this journal.
   */
  public boolean canUseFulltextIndex(NativeFulltextQuery query) {
    // Literal queries always bypass the full text index.
    return isFulltextIndexAvailable() && !query.isLiteral();
  }

  // Journal atom components.

  /**
   * Gets the {@link AtomFactory} for this journal.
   */
  public abstract AtomFactory<?, ?, ?, ?, ?, ?> atoms();

  /**
   * Gets the {@link AdminFactory} for this journal.
   */
  public abstract AdminFactory<?, ? extends User_, ? extends Project_, ? extends LabelName_, J> admin();

  /**
   * Gets the {@link Meta} for this journal.
   */
  public abstract Meta<?, ?, ?, ?, ?, ?> meta();

  /**
   * Gets the {@link FileFactory} for this journal.
   */
  public abstract FileFactory files();

  /**
   * Gets the {@link ProcessorFactory} for this journal.
   */
  public abstract ProcessorFactory<J> processors();

  /**
   * Gets the {@link NotificationRecordManager} for this journal.
   */
  public abstract NotificationRecordManager notificationManager();

  /**
   * Gets the {@link AccountActivityTracker} for this journal.
   */
  public abstract AccountActivityTracker accountActivityTracker();

  /**
   * Gets the {@link DocumentStatusTrackerRecordManager} for this journal.
   */
  public abstract DocumentStatusTrackerRecordManager docStatusTrackerManager();

  /**
   * Gets the {@link PrivateDraftManager} for this journal.
   */
  public abstract PrivateDraftManager privateDraftManager();

  /**
   * Gets the {@link ExternalSessionIdManager} for this journal.
   */
  public abstract ExternalSessionIdManager getExternalSessionIdManager();

  /**
   * Gets the {@link PrincipalMetadataRecordManager} for this journal.
   */
  public abstract PrincipalMetadataRecordManager principalMetadataManager();

  public abstract void onAfterJournalInit() throws CannotInitializeException;

  /**
   * Determines whether or not this journal is locked, logging to the specified {@link PrintWriter}.
   */
  public abstract boolean isLocked(PrintWriter log) throws IOException;

  /**
   * Determines whether or not this journal is 'dirty', logging to the specified {@link PrintWriter}.
   */
  public abstract boolean isDirty(PrintWriter log) throws IOException;

  /**
   * Returns the current permissions cache.
   */
  public final PermissionsCache getPermissionsCache() {
    return this.permsCache;
  }

  /**
   * Sets the {@link PermissionsProvider} on the permissions cache, replacing the cache with a {@link FastPermissionsCache} if it is not one, and returns the cache.
   */
  public final PermissionsCache getPermissionsCache(PermissionsProvider provider) {
    // An existing FastPermissionsCache is kept and only given the new provider, so its cached
    // entries survive. Any other cache, including null, is replaced by a new FastPermissionsCache.
    if (permsCache instanceof FastPermissionsCache)
      ((FastPermissionsCache)permsCache).setPermissionsProvider(provider);
    else
      permsCache = new FastPermissionsCache(this, provider);
    return permsCache;
  }

  /**
   * Gets the listener for admin events which should affect this JournalInfo instance.
   */
  private final Object getAdminEventListener() {
    return new Object() {

      @Subscribe
      public final void handleJournalInitializedEvent(JournalInitializedEvent event) {
        JournalInfo.this.initPermissionsCacheProjectMax();
      }

      @Subscribe
      public final void handleCachesClearedEvent(CachesClearedEvent event) {
        // When user directories were cleared, the permissions expiry is skipped even if
        // PERMISSIONS is also in the set.
        if (!event.getTypes().contains(CacheType.USER_DIRECTORIES)) {
          if (event.getTypes().contains(CacheType.PERMISSIONS))
            ServerAdmin.getJournalInfo().getPermissionsCache().expireAll();
        }

        // Pick up any change to the configured file repositories.
        if (event.getTypes().contains(CacheType.ATTACHMENT_STORES)) {
          // This rebuilds and re-inits the repository on every attachment-store clear. A
          // ConfigurationException propagates out of this handler when no repository can be
          // loaded.
          updateFileRepository();
        }

        // Clear the user<->principal mappings on a 'general' cache clear.
        if (event.getTypes().contains(CacheType.GENERAL)) {
          Debug.log.println("Clearing user<->principal mappings.");
          // This throws NullPointerException if this instance never got a permissions cache, which
          // is the case outside USE mode.
          getPermissionsCache().expirePrincipalMappings();
        }
      }

      @Subscribe
      public final void handleJournalWriteReadyEvent(JournalWriteReadyEvent event) {
        Engine.startup.setIsSafeToAppendRecords(true);
      }
    };
  }

  /**
   * Any debug-level logging to be done on server exit.
   */
  public void debugLogOnExit() {}

  /**
   * Gets the number of open database drivers associated with this journal; 0 by default.
   */
  @Override
  public int getOpenJournalDbDrivers() {
    return 0;
  }

  @Override
  public String toString() {
    return getJournalConfig().getName() + " => " + getLocation();
  }

  // Helper methods for dealing with Slide.

  public final TractionServletHolder configureWebdavServlets(TractionServletHolder existingHolder, TractionContextHandler root, SlideServlet.Mode mode) {
    // Setup connection parameters for the desired webdav mode.
    setSlideConnectionParameters();

    // Prepare file repository.
    updateFileRepository();

    // Get or create the SlideServlet.
    SlideServlet slide = null;
    if (existingHolder != null) {
      try {
        // The cast assumes the existing holder wraps a SlideServlet. Anything else throws
        // ClassCastException, which is not caught here.
        SlideServlet candidate = (SlideServlet)existingHolder.getServlet();

        // Only reuse the existing servlet if its mode matches.
        if (candidate.getMode().equals(mode))
          slide = candidate;
      } catch (ServletException e) {
        Debug.logError(e, "Failed to retrieve existing SlideServlet for configuration");
      }
    }

    if (slide == null)
      slide = new SlideServlet(mode);

    // Get the correct parameters path.
    final String slideConfig = getSlideInitConfigurationFilePath();

    // Construct holders for the webdav and archive servlets.
    final TractionServletHolder webdav = new TractionServletHolder(slide, slideConfig),
        archive = new TractionServletHolder(new ArchiveServlet(slide), slideConfig);

    // (1) Register the webdav and archive mappings.
    root.addServlet(webdav, "/db/share/*");
    root.addServlet(webdav, "/db/history/*");
    root.addServlet(archive, "/db/archive/*");

    // (2) Serve attachments through webdav when migrating to Slide or when the file repository uses a compatible servlet.
    if (mode == SlideServlet.Mode.MIGRATION_TO_SLIDE) {
      root.addServlet(webdav, "/db/attachments/*");
    } else {
      final FileRepository repo = getFileRepository();
      final Class<? extends Servlet> fileServletType = repo.getServlet();
      if (fileServletType != null) {
        // Attachments can only be served when the repository's servlet type accepts the Slide
        // servlet. Otherwise configuration fails. A null type leaves attachments unmapped.
        if (fileServletType.isInstance(slide))
          root.addServlet(webdav, "/db/attachments/*");
        else
          throw new ConfigurationException("The file servlet for " + repo + " is not of a supported type (must be " + slide.getClass() + " but was " + fileServletType + ").");
      }
    }
    return webdav;
  }

  /**
   * Sets the connection parameters for the Slide-based WebDAV resources.
   */
  protected abstract void setSlideConnectionParameters();

  /**
   * Gets the path to the Slide initialization file.
   */
  protected abstract String getSlideInitConfigurationFilePath();

  /**
   * Gets information about the full text indexes the journal stores; "none" by default.
   */
  public String getFulltextIndexInfo() {
    return "none";
  }

  public final void initPermissionsCacheProjectMax() {
    // The project maximum is the last project id plus one, e.g. last id 4 gives 5, so ids 0
    // through 4 all fit.
    getPermissionsCache().setProjectMax(this.admin().getProjectManager().getLastProjectId() + 1);
  }

  /**
   * Returns {@code true} if this is the journal currently in use by the server.
   */
  public final boolean isCurrent() {
    // This compares configuration names only, and assumes DbList has a current journal.
    return DbList.getInstance().getCurrent().getJournalConfig().getName().equals(getJournalConfig().getName());
  }

  /**
   * Triggers a {@link UserDirectory} migration procedure. This also serves as an internal lock mechanism, so the provided {@link PrincipalMigrationProcedure} should be closed
   * within a {@code finally} block.
   * 
   * @throws MessageException
   *           if a migration is already in progress or if it is otherwise not yet supported by this {@link JournalInfo} implementation
   */
  public final NewUserDirectoryPrincipalMigrationProcedure principalMigration(UserDirectory directory) {
    return setPrincipalMigrationProcedure(() -> new NewUserDirectoryPrincipalMigrationProcedure(Thread.currentThread(), directory));
  }

  /**
   * Triggers a principal replacement procedure. This also serves as an internal lock mechanism, so the provided {@link PrincipalMigrationProcedure} should be closed
   * within a {@code finally} block.
   * 
   * @throws MessageException
   *           if a migration is already in progress or if it is otherwise not yet supported by this {@link JournalInfo} implementation
   */
  public final PrincipalReplacementMigrationProcedure principalReplacement() {
    return setPrincipalMigrationProcedure(() -> new PrincipalReplacementMigrationProcedure(Thread.currentThread()));
  }

  private final synchronized <T extends PrincipalMigrationProcedure> T setPrincipalMigrationProcedure(Supplier<T> creator) {
    // The check and the assignment run under this instance's lock, so only one caller at a time
    // can pass the check and store its procedure.
    checkMigratePrincipalsX();
    T ret = creator.get();
    // The procedure stays stored after close, so later checks report "already completed" unless
    // onClose clears the field, which only the replacement procedure does.
    this.principalMigration = ret;
    return ret;
  }

  /**
   * Called when a {@link PrincipalReplacementMigrationProcedure} is closed.
   */
  private final void clearPrincipalMigration() {
    this.principalMigration = null;
  }

  /**
   * Returns {@code true} if a migration is in progress.
   */
  public final boolean isInPrincipalMigration() {
    // A completed procedure still counts as in progress until the field is cleared.
    return (principalMigration == null) ? false : true;
  }

  /**
   * Gets the {@link UserDirectory} of the current, not yet completed migration, or {@code null} if there is none.
   */
  public final UserDirectory getMigrationUserDirectory() {
    final PrincipalMigrationProcedure currentMigration = this.principalMigration;
    if (currentMigration == null)
      return null;
    if (currentMigration.isComplete())
      return null;
    return currentMigration.getUserDirectory();
  }

  /**
   * Throws a {@link MessageException} if either a principal migration has already been completed, or if a migration is in progress.
   */
  public final void checkMigratePrincipalsX() {
    final PrincipalMigrationProcedure currentMigration = this.principalMigration;
    if (currentMigration == null) {
      checkMigratePrincipalsSupportedX();
    } else {
      if (currentMigration.isComplete())
        throw new MessageException("A principal migration has already been completed.");
      else
        throw new MessageException("A principal migration is already in progress.");
    }
  }

  /**
   * Checks that principal migrations are supported by this journal; does nothing by default.
   * 
   * @throws MessageException
   *           if migrations are not supported.
   */
  protected void checkMigratePrincipalsSupportedX() {}

  public final JournalAuxiliaryJdbcParameters getAuxiliaryJdbcVal() {
    return this.journal.jdbcAux;
  }

  /**
   * Provides a lightweight context for principal migrations.
   */
  public static interface PrincipalMigrationProcedure extends AutoCloseable {

    /**
     * Checks whether this procedure is complete.
     */
    boolean isComplete();

    /**
     * Gets the {@link UserDirectory} for this migration, or {@code null} if none applies.
     */
    UserDirectory getUserDirectory();
  }

  /**
   * Provides base-level functionality for a {@link PrincipalMigrationProcedure}.
   */
  private static abstract class AbstractPrincipalMigrationProcedure implements PrincipalMigrationProcedure {

    private final Thread migrationThread;

    private volatile boolean complete;

    AbstractPrincipalMigrationProcedure(Thread migrationThread) {
      this.migrationThread = migrationThread;
    }

    @Override
    public final void close() {
      // Only the thread that created the procedure may close it. Any other thread gets
      // IllegalStateException, and the procedure stays open.
      if (!Thread.currentThread().equals(migrationThread))
        throw new IllegalStateException();
      // Closing twice is a no-op, so onClose runs at most once.
      if (!complete) {
        complete = true;
        onClose();
      }
    }

    @Override
    public final boolean isComplete() {
      return complete;
    }

    public final boolean isMigrationThread() {
      return Thread.currentThread().equals(migrationThread) ? true : false;
    }

    protected abstract void onClose();
  }

  /**
   * The {@link PrincipalMigrationProcedure} used by {@link #principalMigration(UserDirectory)}.
   */
  public static final class NewUserDirectoryPrincipalMigrationProcedure extends AbstractPrincipalMigrationProcedure {

    private final UserDirectory directory;

    private NewUserDirectoryPrincipalMigrationProcedure(Thread migrationThread, UserDirectory directory) {
      super(migrationThread);
      this.directory = directory;
    }

    @Override
    public final String toString() {
      return "migration to " + directory;
    }

    @Override
    public final UserDirectory getUserDirectory() {
      // Other threads see null here, so only the migrating thread observes the new directory.
      if (isMigrationThread())
        return directory;
      return null;
    }

    public final void run(Context_ ctx, Function<User_, Replacement<Principal>> user2principal, Map<Principal, Principal> group2replacement) {
      // This only blocks a run after close. Calling run twice before close is not prevented here.
      if (isComplete())
        throw new IllegalStateException("Already ran.");
      PrincipalUtil.migratePrincipals(ctx, this, user2principal, group2replacement);
    }

    /**
     * Nothing clears the stored procedure on close, so after this migration
     * checkMigratePrincipalsX keeps rejecting new ones as already completed.
     */
    @Override
    protected final void onClose() {}
  }

  /**
   * The {@link PrincipalMigrationProcedure} used by {@link #principalReplacement()}.
   */
  public final class PrincipalReplacementMigrationProcedure extends AbstractPrincipalMigrationProcedure {

    private PrincipalReplacementMigrationProcedure(Thread migrationThread) {
      super(migrationThread);
    }

    @Override
    public final String toString() {
      return "principal replacements";
    }

    @Override
    public final UserDirectory getUserDirectory() {
      return AuthProvider.getCurrentUserDirectory();
    }

    public final void run(Context_ ctx, Map<Principal, Principal> target2replacement) {
      if (isComplete())
        throw new IllegalStateException("Already ran.");
      PrincipalUtil.replacePrincipals(ctx, this, target2replacement);
    }

    @Override
    protected final void onClose() {
      // Clearing the field on close lets a new migration or replacement start afterwards.
      JournalInfo.this.clearPrincipalMigration();
    }
  }

  public static final class MBeans extends JmxBeanProvider {

    @Override
    public final void registerJmxBeans(JmxRegistry registry) {
      // Register the current journal.
      registry.addMBean(Engine.journal, "resources");

      // Register the auxiliary database connection parameters.
      registry.addMBean(new DatabaseConnectionParametersInfo(Engine.journal::getAuxiliaryJdbcVal), "jdbc.aux");
    }
  }
}
