package tsi.journal.splitxml.admin;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.TestResultHandler;

import core.traction.journal.admin.JournalInfo;
import core.traction.sdk.db.JournalAuxiliaryJdbcParameters;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;
import tsi.config.SplitXmlFileJournalConfig;

/**
 * Journal info object for {@code splitxmlfile} journals, which are {@code splitxml} journals
 * stored in a root directory of the file system.
 */
public final class SplitXmlFileJournalInfo extends SplitXmlJournalInfo {

  /**
   * This journal format version is stored in journal creation records and identifies the schema or
   * initial dataset of a journal at the time of that journal's creation.
   */
  private static final double JOURNAL_VERSION = 0.1;
  
    
  /** Returns {@code true} if a directory already exists at the root directory path
   * specified in the given config. Subject to race conditions. */
  public static final boolean journalApparentlyExists(SplitXmlFileJournalConfig config) {
    // A null path from the config makes the File constructor throw a NullPointerException.
    String path = config.getPath();
    File dir = new File(path);
    // A regular file at the path counts as no journal, so a creation step could still fail on it
    // later.
    if (dir.exists() && dir.isDirectory()) return true;
    return false;
  }
  
  // --------------------------------------------------------------------------------------------
  //              Factory Methods
      
  public static final SplitXmlFileJournalInfo createInstance(SplitXmlFileJournalConfig config, Mode mode) {
    return new SplitXmlFileJournalInfo(config, mode);
  }

  /** Create a new SplitXmlFileJournalInfo in creation mode, based on the given configuration, and
   * set its creation details from the current license info, the given display name and first user.
   * The file system directory locations are not initialized here.
   */
  public static final SplitXmlFileJournalInfo newJournalForCreation(SplitXmlFileJournalConfig config,
                                                                      String displayName, 
                                                                      String firstUserName) {    
    // Creation mode leaves the query engine, admin factory and state trackers null; only
    // processors and meta are built.
    SplitXmlFileJournalInfo ji = createInstance(config, Mode.CREATION);
    CLicenseInfo ci = ServerAdmin.getLicenseInfo();
    
    // The format version 0.1 is stored as the string "0.1". The tdk version is a fixed literal,
    // separate from the format version.
    ji.setCreationDetailsOnLoadOrCreate(
      ci.getLicenseID(), 
      ci.getOwnerMasterKey(), 
      displayName, 
      String.valueOf(JOURNAL_VERSION), 
      "7.1", 
      new Date(), 
      firstUserName);  
    
    return ji;
  }

  
  // --------------------------------------------------------------------------------------------
  //              Constructor
  
  private SplitXmlFileJournalInfo(SplitXmlFileJournalConfig config, Mode mode) {
    super(config, mode);
    // The supplied path is kept verbatim for display; the canonical form is only resolved later in
    // load_.
    suppliedRootDirectoryPath = config.getPath();
    rootDirectory = new File(suppliedRootDirectoryPath);
    // The attachments directory is derived from the uncanonicalised root, so it can differ
    // textually from getRootDirectoryPath().
    this.attachmentsDirectory = JavaFileUtil.getDescendant(rootDirectory, new String[]{"attachments"});
  }

  // --------------------------------------------------------------------------------------------
  //              TSDK architecture methods
  
  /** A brief description of this journal: the last element of the supplied root directory path. */
  @Override
  protected final String getFallbackDescriptionString() {
    // For a supplied path such as data/journals/main this gives main.
    return JavaFileUtil.stripPath(getSuppliedRootDirectoryPath());
  }
  
  /** Resolve the canonical root directory. A failure to do so is reported to {@code handler}. */
  @Override
  protected final void load_(TestResultHandler handler) throws IOException {
    try {
      // Until this succeeds, rootDirectoryCanonical stays null, and getRootDirectoryPath,
      // getLocation, getDbUrlRoot and containsFile fail or misbehave.
      rootDirectoryCanonical = rootDirectory.getCanonicalFile();
    }
    catch (IOException e) {
      // The exception goes to the handler instead of propagating, so load_ returns normally even
      // when the canonical path is unknown.
      handler.onFailure(e);
    }
  }

  /** Returns the {@code attachments} directory below the journal root directory. */
  @Override
  public final File getAttachmentsDirectory() {
    return this.attachmentsDirectory;
  } private final File attachmentsDirectory;
  
  /** Return view of SplitXmlFileJournal properties by overriding defaults. */
  @Override
  public final GetProperty getProperties() {
    return new DefaultJournalInfoGetProperty() {
      @Override
      public final Set<String> getPropertyNames() {
        // Sets.union gives a live view, so names added by the default property set stay visible.
        return Sets.union(
          super.getPropertyNames(),
          ImmutableSet.of(
          "path",            
          "suppliedpath"
        ));
      }
      
      @Override
      public final String getProperty(String propertyName) {
        switch (propertyName) {
        // The canonical path; this throws a NullPointerException if the journal has not been
        // loaded yet.
        case "path"        : return SplitXmlFileJournalInfo.this.getRootDirectoryPath();
        case "suppliedpath"  : return SplitXmlFileJournalInfo.this.getSuppliedRootDirectoryPath();
        // Any other name, including null, falls through to the default journal properties.
        case null, default          : return super.getProperty(propertyName);
        }
      }
    };    
  }

  /** Returns {@code true} if the given URL is within this journal's root directory. The
   * resource does not have to yet exist. A leading slash is dropped and the rest is converted
   * to a platform specific path; a {@code null} URL gives {@code false}.
   */  
  @Override
  public final boolean containsURL(String urlString) {
    // A null URL gives false, but an empty URL becomes an empty path that is still tested.
    if (urlString == null) return false;
    // For "/a/b" the leading slash is dropped and the rest is converted, giving a relative path
    // such as a/b on Unix. A URL without a leading slash is used as it is, with no conversion.
    String platformPath = StringUtils.isEmpty(urlString) ? "" : urlString.charAt(0) == '/' ?
      JavaFileUtil.platformSpecificPath(urlString.substring(1)) : urlString
    ;
    File file = new File(platformPath);
    return containsFile(file);
  }
  
  /** Returns {@code true} if this SplitXmlFileJournal's canonical root directory contains 
   * {@code file}. */
  @Override
  public final boolean containsFile(File file) {
    // The root here is canonical, but the given file is not made canonical first.
    return JavaFileUtil.isDescendant(rootDirectoryCanonical, file);
  }
  
  // --------------------------------------------------------------------------------------------
  //              getLocation()
    
  /** Return this SplitXmlFileJournal's canonical root directory path. */
  @Override
  public final String getLocation() {
    return getRootDirectoryPath();
  }
  
  
  // --------------------------------------------------------------------------------------------
  //              journalExtensionProperties
  
  /** Not implemented for this journal type. */
  @Override
  public final JournalAuxiliaryJdbcParameters createDefaultExtensionsInstance(JournalAuxiliaryJdbcParameters.Creator creator) {
    throw new NotQuiteImplementedException();
  }
  
  // --------------------------------------------------------------------------------------------
  //              Journal root directory
   
  /** Return the journal root directory path as supplied by the configuration (could be
   * unix-style or windows-style or relative).
   * <p>
   * Use this to communicate the directory to the user, then {@link #getRootDirectoryPath()}
   * for application use where the canonical form is required. */
  public final String getSuppliedRootDirectoryPath() {
    return suppliedRootDirectoryPath;
  } private final String suppliedRootDirectoryPath;

  /** Return the {@code File} created from this journal's supplied root directory path. */
  public final File getRootDirectory() {
    return rootDirectory;
  } private final File rootDirectory; 

  /** Return the canonical path to this SplitXmlFileJournal's root directory into the
   *  file system. */
  public final String getRootDirectoryPath() {
    // Null before a successful load_, which gives a NullPointerException here.
    return rootDirectoryCanonical.getPath();
  }
/**
 * Volatile because it is written by load_ after construction and read from other threads.
 */
private volatile File rootDirectoryCanonical;
  
  //============================================================================================
  //  SqlDb JDBC Slide Connection Setup
  //
  
  @Override
  protected final String getDbUrlRoot() {
    // The database URL root is the canonical root path, so it needs a successful load_ first.
    return getRootDirectoryPath();
  }
  
  @Override
  protected final void setSlideConnectionParameters() {
    throw new NotQuiteImplementedException();
  }

  @Override
  protected final String getSlideInitConfigurationFilePath() {
    throw new NotQuiteImplementedException();
  }
   
  /** Name of the last element of the supplied root directory path. */
  private final String getName() {
    // Same value as the fallback description, but taken from the File instead of the supplied
    // string.
    return rootDirectory.getName();
  }

  
}
