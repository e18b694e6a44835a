/*
 * Loads, checks, installs and describes the server license. Raw license bytes go through
 * Crypt.verify, are base64-decoded into java.util.Properties by readProps, and are copied into the
 * instance fields by readAllData, after which loadFromBytes sets one of four states: OK, missing,
 * bogus or expired. Static helpers test an uploaded TempFile, write the license file under a
 * class-wide lock, expire LicenseCache, and encode or decode base64 text for web transfer.
 * Instance methods build display strings, several cached on first use, answer limit checks, and
 * expose the data as a map, a plain-text feedback report or a GetProperty2 view.
 */
package tsi.admin;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringUtils;

import tsi.http.DataParser;
import tsi.sdk.props.PropertiesGetPutProperty;
import tsi.util.Crypt;
import tsi.util.DateFormatUtil;

/**
 * The information from a server license file, together with the state of loading and verifying it.
 */
public class CLicenseInfo {

  public static final String UNKNOWN_VALUE = "Unknown";

  /**
   * Transfer encoding given to MimeUtility for the properties payload inside a license file, used
   * by readProps and writeProps. LICENSE_ENCODING_WEB, on the next line, serves the text exchanged
   * by readLicenseFileFromWeb and writeLicenseFileToWeb. Both are base64 at present, so changing
   * one alters only its own path.
   */
  public static final String LICENSE_ENCODING_OBFUSCATE = "base64";
  public static final String LICENSE_ENCODING_WEB = "base64";

  /**
   * Comment line that Properties.save writes at the top of the payload in writePropsToStream.
   */
  public static final String LICENSE_HEADER = "License Properties File";

  /**
   * Value the country field holds when the other-country choice is selected. In that case
   * readEditable replaces it with the value stored under OTHER_COUNTRY.
   */
  public static final String OTHER_COUNTRY_INICATOR = "ZZZ";
  public static final String OTHER_COUNTRY = "countryother";

  /**
   * Sentinel stored in numProjects meaning no project limit. readAllData uses it as the default,
   * so a license without a projects entry is unlimited.
   */
  public static final int NO_PROJECT_LIMIT = -1;

  /**
   * Sentinel stored in numAccounts meaning no account limit. readAllData uses it as the default,
   * so a license without an accounts entry is unlimited.
   */
  public static final int NO_ACCOUNT_LIMIT = -1;

  /**
   * Type codes held in licenseType. getTypeDisplay labels EVALUATION and REDISTRIBUTION and shows
   * every other value, STANDARD included, as UNKNOWN_STRING.
   */
  public static final int STANDARD = 0;
  public static final int EVALUATION = 1;
  public static final int REDISTRIBUTION = 2;

  public static final String UNKNOWN_STRING = "Unknown";
  public static final String EVALUATION_STRING = "Evaluation";
  public static final String REDISTRIBUTION_STRING = "Redistribution";

  /**
   * Property keys that readAllData reads and writeAllData writes, one key per field. Both methods
   * must use the same key for a value to survive a write followed by a read.
   */
  public static final String OWNER_MASTER_KEY = "masterkey";
  public static final String OWNER_KEYS = "ownerkeys";
  public static final String OWNER_PASSWORD = "ownerpassword";

  public static final String LICENSEID = "id";
  public static final String LICENSETYPE = "type";
  public static final String EXPIRATION = "expires";
  public static final String CREATED = "created";
  public static final String MAINTENANCE = "maintenance";
  public static final String NUMACCOUNTS = "accounts";
  public static final String NUMPROJECTS = "projects";

  /**
   * ALLOWSECURE stores an int security level, not a boolean; see getAllowSecureDisplay. The other
   * keys in this group store flags.
   */
  public static final String ALLOWSECURE = "allowsecure";
  public static final String ALLOWVISITOR = "allowvisitor";
  public static final String ALLOWOUTLOOK = "allowoutlook";
  public static final String ALLOWPALM = "allowpalm";
  public static final String ALLOWFEEDS = "allowfeeds";
  public static final String ALLOWFAST = "allowfast";
  public static final String ALLOWATTIVIO = "allowattivio";
  public static final String ALLOWORACLE = "alloworacle";
  public static final String ALLOWRAC = "allowrac";
  public static final String ALLOWSEW = "allowsew";
  public static final String ALLOWATTIVIOPLUS = "allowattivioplus";
  public static final String ATTIVIOPLUSDOCLIMIT = "attivioplusdoclimit";
  public static final String ISFREE5 = "isfree5";
  public static final String ISATTIVIOOEM = "isattiviooem";

  public static final String UID = "uid";

  // contact info
  public static final String COMPANY = "company";
  /**
   * Keys for the contact fields, which readEditable and writeEditable handle apart from the
   * license-controlled fields.
   */
  public static final String STREET1 = "street1";
  public static final String STREET2 = "street2";
  public static final String STREET3 = "street3";
  public static final String CITY = "city";
  public static final String STATE = "state";
  public static final String ZIP = "zip";
  public static final String COUNTRY = "country";
  public static final String ADDRTYPE = "addrtype";
  public static final String TITLE = "title";
  public static final String FIRSTNAME = "firstname";
  public static final String MIDDLEINIT = "middleinit";
  public static final String LASTNAME = "lastname";
  public static final String JOBTITLE = "jobtitle";
  public static final String EMAIL = "email";
  public static final String PHONE = "phone";
  public static final String FAX = "fax";
  
  /**
   * Key for the set of other licensed components.
   */
  public static final String OTHER_COMPONENTS = "other_components";

  // license states
  private static final int LICENSE_OK = 1;
  /**
   * Values of licenseState. Only one holds at a time, so isOK, isMissing, isBogus and isExpired
   * exclude each other. A new instance starts as LICENSE_MISSING until loadFromBytes or a load
   * failure sets another state.
   */
  private static final int LICENSE_MISSING = 2;
  private static final int LICENSE_BOGUS = 3;
  private static final int LICENSE_EXPIRED = 4;
  
/**
 * Names returned by the {@link GetProperty2} view from {@link #forConfigProvider()}.
 */
public static final String[] BASIC_LICENSE_INFO_PROPERTY_NAMES = new String[] {
  "id",
  "masterownerid",
  "otherownerids",
  "expiration",
  "maintenance",
  "eval",
  "accounts_limited",
  "accounts",
  "projects_limited",
  "projects",
  "visitor",
  "feeds",
  "fast",
  "attivio",
  "security",
  "ownerpassword",
  "org_name",
  "org_streetaddress",
  "org_city",
  "org_state",
  "org_zip",
  "org_country",
  "org_type",
  "contact_name",
  "contact_title",
  "contact_email",
  "contact_phone",
  "contact_fax",
  "sew",
  "attivioplus",
  "attivioplus_doc_limit",
  "attiviooem",
  "free5"
  };

  
  /**
   * Takes the uploaded files from the parsed request and applies the checks of the TempFile[]
   * overload.
   */
  public static final void testUploadedLicenseFile(DataParser dataParser) throws Exception {
    testUploadedLicenseFile(dataParser.getFiles());
  }
  
  /**
   * Throws TractionRuntimeException with a user-facing message at the first failed check. The
   * order is: no files, a FileData error, an empty file, then a license that is unreadable or
   * missing. Otherwise it returns normally. An expired license passes, because isValidLicense does
   * not test expiry, and nothing is installed here.
   */
  public static final void testUploadedLicenseFile(TempFile[] uploadedFiles) throws Exception {

    if(uploadedFiles == null || uploadedFiles.length == 0) {
      throw new TractionRuntimeException(i18n.core("generic_error_message_upload_failed"));
    }

    // Extra files are not rejected: a warning is logged and only the first file is checked.
    if(uploadedFiles.length != 1) {
      Debug.logWarning("There was more than one file uploaded from License Setup.");
    }

    final TempFile uploadedLicenseFile = uploadedFiles[0];

    final FileData fd = uploadedLicenseFile.getFileData();
    if(fd.wasError()) {
      throw new TractionRuntimeException(fd.getErrorMessage());
    }

    // A zero-byte upload gets the bad-location message and is never parsed.
    final long fsz = uploadedLicenseFile.getByteSize();
    if(fsz == 0) {
      throw new TractionRuntimeException(i18n.core("ssetup_license_bad_license_file_location_message"));
    }

    // Loading the temp file decrypts and parses it fully. A non-null result is the error text to
    // show.
    final String validLicenseErrorMessage = isValidLicense(uploadedLicenseFile);
    if(validLicenseErrorMessage != null) {
      throw new TractionRuntimeException(validLicenseErrorMessage);
    }
  }

  /**
   * This is the method that should be used to install the license file.
   *
   * @param uploadedLicenseFile
   * @throws IOException
   */
  public static final void installLicenseFile(TempFile uploadedLicenseFile) throws IOException {
    // Copies the upload into the license file through the synchronized overload, then deletes the
    // temp file and calls LicenseCache.expire so the next lookup reloads. If the copy throws, the
    // exception leaves before delete and expire run, so the temp file and the cache stay as they
    // were.
    InputStream licenseIn = null;
    try {
      licenseIn = uploadedLicenseFile.getInputStream();
      final FileUtil.CopyResult result = installLicenseFile(licenseIn);
      // A size mismatch is only logged; the installed file is kept either way.
      if(uploadedLicenseFile.getByteSize() != result.getBytesWritten()) {
        Debug.logWarning("The number of bytes copied for this license file was " + result.getBytesWritten() + " but the size of the file was " + uploadedLicenseFile.getByteSize());
      }
    } finally {
      // This method opened licenseIn and must close it, because the overload it calls leaves the
      // stream open.
      FileUtil.close(licenseIn);
    }
    uploadedLicenseFile.delete();
    LicenseCache.expire();
  }

  /**
   * <b>PAY ATTENTION</b>
   * <p>
   * This method does <b>NOT</b> (and should <b>NOT</b>) close newLicenseIn.
   *
   * @param newLicenseIn
   * @throws IOException
   */
  private static final synchronized FileUtil.CopyResult installLicenseFile(InputStream newLicenseIn) throws IOException {
    // Static synchronized, so installs from different threads write the file one at a time. The
    // existing file is deleted before writing, so if the copy fails the location holds whatever
    // was written so far.
    final File licenseFile = ServerAdmin.getLicenseFile();
    if(licenseFile.exists()) {
      licenseFile.delete();
    }
    OutputStream licenseFileOut = null;
    try {
      licenseFileOut = FileUtil.getBufferedOutputStream(licenseFile);
      // Copies until end of stream with no practical byte cap. It returns the CopyResult whose
      // byte count the TempFile overload compares with the upload size.
      return FileUtil.copyToEOF(newLicenseIn, licenseFileOut, Long.MAX_VALUE);
    } catch (Exception e) {
      Debug.logError(e, "There was an unexpected problem installing a license file");
      // Rethrows IOException and RuntimeException unchanged and wraps anything else, so this call
      // never returns normally.
      throwInstallationFailureException(e);
    } finally {
      // Flushing before closing pushes buffered bytes to the file even when the copy stopped
      // partway.
      FileUtil.flush(licenseFileOut);
      FileUtil.close(licenseFileOut);
    }
    // Java requires a return here because it cannot tell that throwInstallationFailureException
    // always throws.
    return null;
  }

  /**
   * The provided <code>licenseFileContents</code> must be in the form normally uploaded from the Web (i.e. Base64 encoded).
   *
   * @param licenseFileContents
   * @throws IOException
   */
  public static final void copyLicenseToLicenseFileLocation(String licenseFileContents) throws IOException {
    InputStream input = null;
    try {
      // Decodes the base64 text into license bytes and writes them through the synchronized
      // install method. Unlike the TempFile path, the bytes are not validated first and no
      // LicenseCache.expire call follows.
      installLicenseFile(new ByteArrayInputStream(readLicenseFileFromWeb(licenseFileContents)));
    } finally {
      FileUtil.close(input);
    }
  }

  /**
   * Lets the install method declare IOException as its only checked exception while still passing
   * on every failure.
   */
  private static final void throwInstallationFailureException(Exception e) throws IOException {
    if(e instanceof IOException) {
      throw (IOException)e;
    } else if(e instanceof RuntimeException) {
      throw (RuntimeException)e;
    } else {
      throw new TractionRuntimeException(e);
    }
  }

  /** Used when testing the license for various reasons. */
  public enum LicenseStatus {
    None,
    Ok,
    Expired,
    Invalid;
    /**
     * Null or missing maps to None; otherwise the single state decides. Because the states exclude
     * each other, swapping the expired and bogus tests would not change the result.
     */
    public static final LicenseStatus get(CLicenseInfo licenseInfo) {
      if(licenseInfo == null || licenseInfo.isMissing()) {
        return None;
      } else if(licenseInfo.isExpired()) {
        return Expired;
      } else if(licenseInfo.isBogus()) {
        return Invalid;
      } else {
        return Ok;
      }
    }
  }

  public static final String getStatusDisplayMessageForAdministrator(CLicenseInfo licenseInfo) {
    // The default branch is the Ok status. For an EVALUATION license, a second localized sentence
    // is appended after a space.
    switch(LicenseStatus.get(licenseInfo)) {
    case None:
      return i18n.core("ssetup_license_new_server_message");
    case Invalid:
      return i18n.core("ssetup_license_bogus_message");
    case Expired:
      return i18n.core("ssetup_license_evaluation_expired_message");
    default:
      String ret = i18n.core("ssetup_license_ok_message");
      if (licenseInfo.getLicenseType() == EVALUATION) {
        ret += " " + i18n.core("ssetup_license_ok_evaluation_message");
      }
      return ret;
    }
  }

  public static final String getStatusDisplayMessageForOther(CLicenseInfo licenseInfo) {
    // Returns fixed English text rather than i18n messages, and an empty string when the status is
    // Ok.
    switch(LicenseStatus.get(licenseInfo)) {
    case None:
      return "The server license is missing, or has not yet been installed.";
    case Invalid:
      return "There is a problem with the license for this server.";
    case Expired:
      return "This license has expired.";
    default:
      return "";
    }
  }

  /**
   * Loads the file at path. Returns null when it decrypted and parsed, or a localized error
   * otherwise; an expired license is not an error here.
   */
  public static String isValidLicense(String path) {
    return isValidLicense(load(new File(path)), path);
  }

  /**
   * Same as the path overload, but the temp file name appears in the missing-file message.
   */
  public static String isValidLicense(TempFile file) {
    return isValidLicense(load(file), file.getTempFilename());
  }

  /**
   * Check to see if the license file is valid and not bogus.
   *
   * @param check - the license file information
   * @return <code>null</code> if valid or an error message indicating what went wrong
   */
  private static String isValidLicense(CLicenseInfo check, String path) {
    // Bogus is tested before missing. A load ends in one state only, so at most one message can
    // apply.
    if (check.isBogus()) {
      return i18n.core("ssetup_license_file_not_license_file_or_corrupt_message");
    }
    if (check.isMissing()) {
      return i18n.core("ssetup_license_no_file_at_that_location_message", new String[]{path});
    }
    return null;
  }

  /**
   * Returns the countdown text when the loaded license is in the expired state, else null.
   */
  public static String isExpiredLicense(String path) {
    return isExpiredLicense(load(new File(path)));
  }

  public static String isExpiredLicense(TempFile file) {
    return isExpiredLicense(load(file));
  }

  /**
   * The text comes from getCountdownDisplay, so it depends on daysLeft as last set by
   * updateDaysLeft.
   */
  private static String isExpiredLicense(CLicenseInfo check) {
    if (check.isExpired()) {
    	return check.getCountdownDisplay();
    } else {
    	return null;
    }
  }

  /**
   * Never throws. A FileNotFoundException marks the result missing. Any other Throwable marks it
   * bogus, with the exception text as the problem. A successful read leaves loadFromBytes to
   * choose OK, expired or bogus.
   */
  public static CLicenseInfo load(File licenseFile) {
    final CLicenseInfo li = new CLicenseInfo();
    try {
      // filename must be set first, because loadBytes opens the file named by that field.
      li.filename = licenseFile.getPath();
      byte[] b = li.loadBytes();
      li.loadFromBytes(b);
    } catch (FileNotFoundException e) {
      li.setLicenseState(getFailedToLocateLicenseFileMessage(licenseFile.getPath()), LICENSE_MISSING);
    } catch (Throwable e) {
      li.setLicenseState(e.toString(), LICENSE_BOGUS);
    }
    return li;
  }

  /**
   * Prints the stack trace to Debug.err when it is set, otherwise to System.err.
   */
  private static final void logUnderlyingError(Throwable e) {
    if(Debug.err == null) {
      e.printStackTrace(System.err);
    } else {
      e.printStackTrace(Debug.err);
    }
  }

  /**
   * When i18n.isReady() is false, a fixed English message with the same file name argument is
   * built with MessageFormat instead.
   */
  private static final String getFailedToLocateLicenseFileMessage(String filename) {
    if(i18n.isReady()) {
      return i18n.core("failed_to_locate_license_file_message", new String[]{filename});
    } else {
      return MessageFormat.format("Failed to locate the license file \"{0}\".", filename);
    }
  }

  /**
   * Gives the same result states as load(File), but reads the temp file fully into memory and also
   * logs the underlying error. The stream is closed in every case.
   */
  private static final CLicenseInfo load(TempFile file) {
    final CLicenseInfo li = new CLicenseInfo();
    InputStream licenseIn = null;
    try {
      licenseIn = file.getInputStream();
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      FileUtil.copyToEOF(licenseIn, bytes);
      li.loadFromBytes(bytes.toByteArray());
    } catch (FileNotFoundException e) {
      logUnderlyingError(e);
      li.setLicenseState(getFailedToLocateLicenseFileMessage(file.getTempFilename()), LICENSE_MISSING);
    } catch (Throwable e) {
      logUnderlyingError(e);
      li.setLicenseState(e.toString(), LICENSE_BOGUS);
    } finally {
      FileUtil.close(licenseIn);
    }
    return li;
  }
  
  /**
   * Fills only the contact fields from r. The state stays missing and the license fields keep
   * their field defaults.
   */
  public static CLicenseInfo readEditableCreate(GetProperty r) {
  	CLicenseInfo ret = new CLicenseInfo();
  	ret.readEditable(r);
  	return ret;
  }

  /**
   * Uses the long date style from DateFormats when i18n.isReady(), else DateFormatUtil's
   * server-environment instance. A format is requested on every call.
   */
  private static final DateFormat getDisplayDateFormat() {
    if(i18n.isReady()) {
      return DateFormats.getDateInstance(DateFormat.LONG);
    } else {
      return DateFormatUtil.getServerEnvironmentDateInstance(DateFormat.LONG);
    }
  }

  /** Path of the license file this was loaded from, if any. */
  private volatile String filename = null;

  // fields
  private volatile String ownerMasterKey = null;
  /**
   * Replaced by a new Vector in each readAllData and null until then. getNumOwnerKeys reports null
   * as 0, and allowOwner reports it as false.
   */
  private volatile Vector<String> ownerKeys = null;
  private volatile String ownerPassword = null;

  private volatile String licenseID = null;

  private volatile int licenseType = STANDARD;

  /**
   * The dates start as the construction time, not null, so an instance never loaded reports
   * hasExpiration() as true. readAllData replaces them with what SimpleProperties.loadUrlDate
   * returns.
   */
  private volatile Date expiration = new Date();
  private volatile Date created = new Date();
  private volatile Date maintenance = new Date();

  /**
   * Zero rather than the no-limit sentinel until readAllData runs. On an unloaded instance,
   * allowUserCount and allowProjectCount accept only counts of 0 or less.
   */
  private volatile int numAccounts = 0;
  private volatile int numProjects = 0;

  /**
   * These field defaults matter only for instances never passed through readAllData. That method
   * applies its own defaults, which differ for several flags; for example, allowFeeds, allowFast
   * and allowAttivio default to false there.
   */
  private boolean allowVisitor = false;
  private volatile boolean allowOutlook = true;
  private volatile boolean allowPalm = true;
  private volatile boolean allowFeeds = true;
  /**
   * A level, not a flag: getAllowSecureDisplay shows 0 as no encryption, 1 as TLS, and 3 or 4 as
   * TLS with client authentication. readAllData rewrites 3 as 4.
   */
  private volatile int allowSecure = 0;
  private volatile boolean allowFast = true;
  private volatile boolean allowAttivio = true;
  private volatile boolean isFree5 = false;
  private volatile boolean isAttivioOem = false;
  /**
   * Stays -1 when the license has no uid entry, since readAllData uses -1 as its default.
   */
  private volatile int uid = -1;

  private volatile boolean allowOracle = false;
  private volatile boolean allowRac = false;

  private volatile boolean allowSEW = false;
  private volatile boolean allowAttivioPlus = false;
  private volatile long attivioPlusDocLimit;

  // contact info
  private volatile String company = null;
  private volatile String street1 = null;
  private volatile String street2 = null;
  private volatile String street3 = null;
  private volatile String city = null;
  private volatile String state = null;
  private volatile String zip = null;
  private volatile String country = null;
  private volatile String addrtype = null;
  private volatile String title = null;
  private volatile String firstname = null;
  private volatile String middleinit = null;
  private volatile String lastname = null;
  private volatile String jobtitle = null;
  private volatile String email = null;
  private volatile String phone = null;
  private volatile String fax = null;

  /**
   * Copy-on-write set, so code iterating it for display or copying it in
   * getOtherLicensedComponents sees a stable snapshot while readAllData adds entries.
   */
  private final Set<String> otherComponents = new CopyOnWriteArraySet<String>();

  // private constructor because there are a lot of modes in which this can be used. The static methods should be used to
  // create/populate instances.
  private CLicenseInfo() {
  }

  /**
   * @return an associative array of various key-value pairs representing the current state of this object
   */
  public Map<String, Object> asMap() {
    // Builds a new HashMap on every call. Display strings are formatted at call time. ownerKeys
    // goes in as the live Vector reference, and otherComponents is flattened to one string.
    final HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("filename",          filename);
    map.put("ownerMasterKey",    ownerMasterKey);
    map.put("ownerKeys",         ownerKeys);
    map.put("ownerPassword",     ownerPassword);
    map.put("allowOwner",        allowOwner());
    map.put("uid",               uid);
    map.put("isFree5",           isFree5);
    map.put("isAttivioOem",      isAttivioOem);
    map.put("expiration_display",getExpireDisplay());
    map.put("created_display",   getCreatedDisplay());
    map.put("maintenance_display", getMaintenanceDisplay());
    map.put("licenseID",         licenseID);
    map.put("licenseType",       licenseType);
    map.put("expiration",        expiration);
    map.put("created",           created);
    map.put("maintenance",       maintenance);
    map.put("numAccounts",       numAccounts);
    map.put("numProjects",       numProjects);
    map.put("allowVisitor",      allowVisitor);
    map.put("allowOutlook",      allowOutlook);
    map.put("allowPalm",         allowPalm);
    map.put("allowFeeds",        allowFeeds);
    map.put("allowSecure",       allowSecure);
    map.put("allowOracle",       allowOracle);
    map.put("allowRac",          allowRac);
    map.put("allowSEW",          allowSEW);
    map.put("allowAttivioPlus",  allowAttivioPlus);
    map.put("attivioPlusDocLimit", attivioPlusDocLimit);
    map.put("allowFast",         allowFast);
    map.put("allowAttivio",      allowAttivio);
    map.put("company",           company);
    map.put("street1",           street1);
    map.put("street2",           street2);
    map.put("street3",           street3);
    map.put("city",              city);
    map.put("state",             state);
    map.put("zip",               zip);
    map.put("country",           country);
    map.put("addrtype",          addrtype);
    map.put("title",             title);
    map.put("firstname",         firstname);
    map.put("middleinit",        middleinit);
    map.put("lastname",          lastname);
    map.put("jobtitle",          jobtitle);
    map.put("email",             email);
    map.put("phone",             phone);
    map.put("fax",               fax);
    map.put("otherComponents",   NativeTypeConversion.listToString(otherComponents, true));
    return map;
  }

  public final String getFilename() { return filename; }

  // the various fields
  public final String getLicenseID() { return licenseID; }
  public final int getLicenseType() { return licenseType; }

  public final String getOwnerMasterKey() { return ownerMasterKey; }
  public final Vector<String> getOwnerKeys() { return ownerKeys; }
  /**
   * Counts every owner key, including the master key if it is in the list.
   */
  public final int getNumOwnerKeys() { return (ownerKeys == null) ? 0 : ownerKeys.size(); }
  /**
   * True only when both values are set and the master key appears in ownerKeys. For example,
   * master key k with keys [k, m] gives true; with keys [m] it gives false.
   */
  public final boolean allowOwner() { return ((ownerKeys != null) && (ownerMasterKey != null) && (ownerKeys.contains(ownerMasterKey))); }
  public final String getOwnerPassword() { return ownerPassword; }

  public final boolean hasExpiration() { return (expiration != null); }
  public final Date getExpiration() { return expiration; }
  /**
   * Returns -1 when there is no expiration date.
   */
  public final long getExpireMillis() { return hasExpiration() ? expiration.getTime() : -1L; }
  public final Date getCreated() { return created; }
  public final Date getMaintenance() { return maintenance; }

  /**
   * Any value other than -1 is a limit, zero included.
   */
  public final boolean hasAccountLimit() { return (numAccounts != NO_ACCOUNT_LIMIT); }
  public final int getNumAccounts() { return numAccounts; }
  public final boolean hasProjectLimit() { return (numProjects != NO_PROJECT_LIMIT); }
  public final int getNumProjects() { return numProjects; }

  public final boolean allowVisitor() { return allowVisitor; }

  public final boolean allowOutlook() { return allowOutlook; }
  public final boolean allowPalm() { return allowPalm; }

  public final boolean allowFeeds() { return allowFeeds; }

  /**
   * Also true whenever DbList.getInstance() returns null, whatever the license says.
   */
  public final boolean allowAttivio() { return allowAttivio || (DbList.getInstance() == null); }

  /**
   * Also true whenever DbList.getInstance() returns null, whatever the license says.
   */
  public final boolean allowFast() { return allowFast || (DbList.getInstance() == null); }

  public boolean allowOracle() { return allowOracle; }
  public boolean allowRac() { return allowRac; }

  public final boolean allowSEW() { return allowSEW; }
  public final boolean allowAttivioPlus() { return allowAttivioPlus; }
  public final long attivioPlusDocLimit() { return attivioPlusDocLimit; }

  public final int allowSecure() { return allowSecure; }

  public final boolean isFree5() { return isFree5; }
  public final boolean isAttivioOem() { return isAttivioOem; }

  public final int getUID() { return uid; }

  // contact info
  public final String getCompany() { return company; }
  public final String getStreet1() { return street1; }
  public final String getStreet2() { return street2; }
  public final String getStreet3() { return street3; }
  public final String getCity() { return city; }
  public final String getState() { return state; }
  public final String getZip() { return zip; }
  public final String getCountry() { return country; }
  public final String getAddrType() { return addrtype; }
  public final String getTitle() { return title; }
  public final String getFirstname() { return firstname; }
  public final String getMiddleinit() { return middleinit; }
  public final String getLastname() { return lastname; }
  public final String getJobtitle() { return jobtitle; }
  public final String getEmail() { return email; }
  public final String getPhone() { return phone; }
  public final String getFax() { return fax; }

  private volatile String additionalKeys = null;
  /**
   * Joins every owner key after the first with ", ": keys [a, b, c] give "b, c", and zero or one
   * key gives "". The first call stores the result in additionalKeys, and nothing in this class
   * clears it, so later key changes are not reflected.
   */
  public final String getAdditionalKeys() {
    if (additionalKeys == null) {
      if (ownerKeys != null) {
        int sz = ownerKeys.size();
        if (sz > 1) {
          StringBuffer temp = new StringBuffer();
          temp.append(ownerKeys.elementAt(1));
          for (int i = 2; i < sz; i++) {
            temp.append(", ");
            temp.append(ownerKeys.elementAt(i));
          }
          additionalKeys = temp.toString();
        } else {
          additionalKeys = "";
        }
      } else {
        additionalKeys = "";
      }
    }
    return additionalKeys;
  }

  private volatile String displayContact = null;
  /**
   * Joins the non-empty name parts with spaces and puts a period after the middle initial: title
   * Dr, first A, middle B, last C gives "Dr A B. C". Without a last name the result ends in a
   * space. The result is cached on first call.
   */
  public final String getContact() {
    if (displayContact == null) {
      String full = "";
      if ((title != null) && (title.length() > 0)) {
        full += title + " ";
      }
      if ((firstname != null) && (firstname.length() > 0)) {
        full += firstname + " ";
      }
      if ((middleinit != null) && (middleinit.length() > 0)) {
        full += middleinit + ". ";
      }
      if ((lastname != null) && (lastname.length() > 0)) {
        full += lastname;
      }
      displayContact = full;
    }
    return displayContact;
  }

  /**
   * Starts from street1 and appends street2 and street3 after sep when they are non-null. An empty
   * street2 still adds a separator.
   */
  public final String getStreets(String sep) {
    String full = street1;
    if (street2 != null) {
      full += sep + street2;
    }
    if (street3 != null) {
      full += sep + street3;
    }
    return full;
  }

  private volatile String displayStreet = null;
  /**
   * Caches the street lines joined by <br> for HTML display on first call.
   */
  public final String getDisplayStreet() {
    if (displayStreet == null) {
      displayStreet = getStreets("<br>");
    }
    return displayStreet;
  }

  /**
   * A null date shows as the localized None text.
   */
  private final String getDateDisplayString(Date date) {
    if (date != null) {
      return getDisplayDateFormat().format(date);
    } else {
      return i18n.core("None");
    }
  }

  public final String getExpireDisplay() {
    return getDateDisplayString(expiration);
  }

  public final String getMaintenanceDisplay() {
    return getDateDisplayString(maintenance);
  }

  public final String getCreatedDisplay() {
    return getDateDisplayString(created);
  }

  private volatile String displayType = null;

  /**
   * STANDARD has no label of its own and shows as UNKNOWN_STRING. The label is cached on first
   * call, so a later change to licenseType is not reflected.
   */
  public final String getTypeDisplay() {
    if (displayType == null) {
      switch (licenseType) {
      case EVALUATION:
        displayType = EVALUATION_STRING;
        break;
      case REDISTRIBUTION:
        displayType = REDISTRIBUTION_STRING;
        break;
      default:
        displayType = UNKNOWN_STRING;
        break;
      }
    }
    return displayType;
  }

  private volatile int daysLeft = 0;
  public int getDaysLeft() { return daysLeft; }
  /**
   * Rounds any positive remainder up to whole days. With 36 hours left, 36 + 12 = 48 hours gives 2
   * days; with 1 hour left, 1 + 23 = 24 hours gives 1 day. After expiry, integer division
   * truncates toward zero: 10 hours past gives 0 days, and 30 hours past gives -1.
   */
  protected void updateDaysLeft(long curtime) {
    long expire = this.getExpireMillis();
    long diff = (expire - curtime);
    long hours = ((diff / 1000) / 60) / 60;
    if (hours > 0) {
      hours += 24 - (hours % 24);
    }
    daysLeft = (int)(hours / 24);
  }

  public String getCountdownDisplay() {
    // Only an expiration within 30 days, or already past, produces text; more days left or no
    // expiration gives "". For example, daysLeft 5 uses the n-days message with 5, 0 uses the
    // today message, and -3 uses the n-days-ago message with 3.
    if (hasExpiration() && (daysLeft <= 30)) {
      if (daysLeft > 1) {
        return new MessageFormat(i18n.core("license_expires_in_n_days_message")).format(new Object[] {String.valueOf(this.getDaysLeft())});
      } else if (daysLeft == 1) {
        return i18n.core("license_expires_tomorrow_message");
      } else if (daysLeft == 0){
        return i18n.core("license_expires_today_message");
      }
      if (daysLeft == -1) {
      	return i18n.core("license_expired_yesterday_message");
      } else {
      	return i18n.core("license_expired_n_days_ago_message", new String[] {Integer.toString(-1 * daysLeft)});
      }
    } else {
    	return "";
    }
  }

  private volatile String licenseeInfo = null;
  /**
   * Empty unless the license is OK; otherwise the contact name. When a company is set, the name
   * and company are combined by the licensee_name_and_company message. The result is cached on
   * first call, so the OK test is made only once.
   */
  public String getLicenseeDisplay() {
    if (licenseeInfo == null) {
      if (isOK()) {
        licenseeInfo = getContact();
        String co = getCompany();
        if (co != null) {
          licenseeInfo = i18n.core("licensee_name_and_company", new String[] { licenseeInfo, co });
        }
      } else {
        licenseeInfo = "";
      }
    }
    return licenseeInfo;
  }

  private volatile String limitDisplay = null;
  /**
   * Picks one of eight messages, depending on whether each limit exists and whether a limited
   * count is exactly 1. For example, accounts -1 and projects 5 give the
   * n-projects-and-unlimited-users text with 5, and both counts at 1 give the
   * single-user-and-project text. The result is cached on first call.
   */
  public String getLimitDisplay() {
    if (limitDisplay == null) {
      if (hasAccountLimit()) {
        if (hasProjectLimit()) {
          if ((numProjects == 1) && (numAccounts == 1)) {
            limitDisplay = i18n.core("license_allows_single_user_and_project_message");
          } else if (numProjects == 1) {
            limitDisplay = i18n.core("license_allows_single_project_and_n_users_message", new String[] { Integer.toString(numAccounts) });
          } else if (numAccounts == 1) {
            limitDisplay = i18n.core("license_allows_n_projects_and_single_user_message", new String[] { Integer.toString(numProjects) });
          } else {
            limitDisplay = i18n.core("license_allows_n_projects_and_n_users_message", new String[] { Integer.toString(numProjects), Integer.toString(numAccounts) });
          }
        } else {
          if (numAccounts == 1) {
            limitDisplay = i18n.core("license_allows_unlimited_projects_and_single_user_message");
          } else {
            limitDisplay = i18n.core("license_allows_unlimited_projects_and_n_users_message", new String[] { Integer.toString(numAccounts) });
          }
        }
      } else {
        if (hasProjectLimit()) {
          if (numProjects == 1) {
            limitDisplay = i18n.core("license_allows_single_project_and_unlimited_users_message");
          } else {
            limitDisplay = i18n.core("license_allows_n_projects_and_unlimited_users_message", new String[] { Integer.toString(numProjects) });
          }
        } else {
          limitDisplay = i18n.core("license_allows_unlimited_projects_and_users_message");
        }
      }
    }
    return limitDisplay;
  }

  /**
   * For an OK license, joins with lineSep the licensee line, the ID line and, when there is an
   * expiration, the expiry line. Any other state gives the need-a-license text. The result is not
   * cached.
   */
  public String getInfoDisplay(String lineSep) {
    String infoDisplay = null;
    if (isOK()) {
      infoDisplay = i18n.core("licensed_to_licensee_message", new String[] {getLicenseeDisplay()});
      infoDisplay += lineSep + i18n.core("license_id_message") + getLicenseID();
      if (hasExpiration()) {
        infoDisplay += lineSep + i18n.core("license_expiration_evaluation_message", new String[] {getExpireDisplay()});
      }
    } else {
      infoDisplay = i18n.core("need_valid_license_message") + lineSep + i18n.core("how_to_get_traction_license_message");
    }
    return infoDisplay;
  }

  /**
   * Level 0 and unrecognized values, 2 included, show no encryption. Level 3 shares level 4's
   * client-authentication label, matching the conversion in readAllData.
   */
  public String getAllowSecureDisplay() {
    switch (allowSecure) {
      case 0:
        return i18n.core("ssetup_network_no_encryption_choice");
      case 1:
        return i18n.core("ssetup_network_tls_encryption_choice");
      case 3:
        // fall through
      case 4:
        return i18n.core("ssetup_license_tsl_encryption_with_client_authentication");
      default:
        return i18n.core("ssetup_network_no_encryption_choice");
    }
  }

  /**
   * Valid when there is no expiration or the current time is strictly before it. At the exact
   * expiration millisecond the license already fails.
   */
  public final boolean verifyDate() {
    return (!hasExpiration()) || (new Date(System.currentTimeMillis()).getTime() < expiration.getTime());
  }

  /**
   * The limit is inclusive: with numAccounts 10, 10 users pass and 11 fail. With -1, any count
   * passes.
   */
  public final boolean allowUserCount(int numusers) {
    return (!hasAccountLimit()) || (numusers <= numAccounts);
  }

  public final boolean allowProjectCount(int numprojects) {
    return (!hasProjectLimit()) || (numprojects <= numProjects);
  }

  /**
   * Exact, case-sensitive match. A null argument is rejected, and when the license has no password
   * every argument fails.
   */
  public final boolean checkOwnerPassword(String pw) {
    if (pw == null) {
      return false;
    } else {
      if (pw.equals(ownerPassword)) {
        return true;
      } else {
        return false;
      }
    }
  }

  // state information
  private volatile int licenseState = LICENSE_MISSING;
  /**
   * Null when the license is OK; otherwise the localized text or exception text that explains the
   * state.
   */
  private volatile String problem = null;

  /**
   * Sets state and problem together, so the description always belongs to the state set last.
   */
  private void setLicenseState(String problem, int state) {
    this.problem = problem;
    licenseState = state;
  }

  public final String getProblemDescription() {
    return problem;
  }

  public final boolean isOK() {
    return (licenseState == LICENSE_OK);
  }

  public final boolean isMissing() {
    return (licenseState == LICENSE_MISSING);
  }

  public final boolean isBogus() {
    return (licenseState == LICENSE_BOGUS);
  }

  public final boolean isExpired() {
    return (licenseState == LICENSE_EXPIRED);
  }

  /**
   * Reads the file named by filename into a buffer sized by available(). A missing file throws
   * FileNotFoundException, which load(File) turns into the missing state.
   */
  public final byte[] loadBytes() throws IOException {
    FileInputStream licenseInput = null;
    try {
      licenseInput = new FileInputStream(filename);
      final byte[] b = new byte[licenseInput.available()];
      licenseInput.read(b);
      licenseInput.close();
      return b;
    } finally {
      FileUtil.close(licenseInput);
    }
  }

  /**
   * Verification and expiry outcomes are recorded as the instance's state rather than thrown.
   */
  public static CLicenseInfo loadFromBytesCreate(byte[] bytes) throws IOException {
  	CLicenseInfo ret = new CLicenseInfo();
  	ret.loadFromBytes(bytes);
  	return ret;
  }
  
  /**
   * Expects the payload produced by Crypt.verify: base64 text that decodes to Properties format.
   */
  public static Properties readProps(byte[] encryptBytes) {
    ByteArrayInputStream bais = new ByteArrayInputStream(encryptBytes);
    return readPropsFromStream(bais);
  }

  /**
   * The contents of the Input Stream should
   * already have been decrypted
   *
   * @param in
   * @return properties loaded from the specified input stream
   */
  public static Properties readPropsFromStream(InputStream in) {
    // Errors are logged, not thrown. A decoding failure returns whatever entries were loaded so
    // far, possibly none, and readAllData then applies its defaults.
    Properties p = new Properties();
    try {
      InputStream is = MimeUtility.decode(in, LICENSE_ENCODING_OBFUSCATE);
      p.load(is);
    } catch (MessagingException e) {
      Debug.logError(e, "There was a problem reading the license file.");
    } catch (IOException e) {
      Debug.logError(e, "There was a problem reading the license file.");
    }
    return p;
  }

  /**
   * Writes the specified Properties object as a base64 encoded byte array.
   *
   * @param p
   * @return the Properties as a base64 encoded byte array
   * @throws IOException
   */
  public static byte[] writeProps(Properties p) throws IOException {
    return writePropsToStream(p).toByteArray();
  }

  /**
   * Writes the specified Properties object, base64 encoded, to a new stream.
   *
   * @param p
   * @return the specified properties written as a base64 encoded stream
   * @throws IOException
   */
  public static ByteArrayOutputStream writePropsToStream(Properties p) throws IOException {
    // Properties.save writes LICENSE_HEADER as a comment line followed by the entries. If
    // MimeUtility.encode rejects the encoding, the error is logged and the returned stream is
    // empty.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      OutputStream os = MimeUtility.encode(baos, LICENSE_ENCODING_OBFUSCATE);
      p.save(os, LICENSE_HEADER);
      os.flush();
    } catch (MessagingException e) {
      Debug.logError(e, "There was a problem writing license properties to this stream.");
    }
    return baos;
  }

  /**
   * Decode a license file that was sent to the server from the web server. The license data should have been
   * encoded via <code>base64</code> (see {@link #writeLicenseFileToWeb(byte[])}).
   *
   * @param encodeBytes
   * @return the decoded license file as a byte array, or <code>null</code> on failure
   */
  public static byte[] readLicenseFileFromWeb(String encodeBytes) {
    try {
      // Uses the platform default charset to turn the text into bytes. Returns null after logging
      // any decoding failure.
      ByteArrayInputStream bais = new ByteArrayInputStream(encodeBytes.getBytes());
      InputStream is = MimeUtility.decode(bais, LICENSE_ENCODING_WEB);
      return FileUtil.readContentBytes(is);
    } catch (MessagingException e) {
      Debug.logError(e, "There was a problem reading this license");
    } catch (IOException e) {
      Debug.logError(e, "There was a problem reading this license");
    }
    return null;
  }

  /**
   * Encode a license file from the server to be sent to the web server.
   *
   * @param license
   * @return the license base64 encoded, or <code>null</code> on failure
   */
  public static String writeLicenseFileToWeb(byte[] license) {
    // Returns the encoded text, built with the platform default charset, or null after logging any
    // failure.
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      OutputStream os = MimeUtility.encode(baos, LICENSE_ENCODING_WEB);
      os.write(license);
      os.flush();
      return baos.toString();
    } catch (MessagingException e) {
      Debug.logError(e, "There was a problem writing this license");
    } catch (IOException e) {
      Debug.logError(e, "There was a problem writing this license");
    }
    return null;
  }

  /**
   * Crypt.verify receives the seed from Crypt.getLicenseEncryptionSeed and the raw file bytes. It
   * reports success by its return value and puts the payload in b[0], a one-slot holder. On
   * success the properties are applied to the fields, and the state becomes expired if verifyDate
   * fails, else OK. On failure no field changes and the state becomes bogus.
   */
  private void loadFromBytes(byte[] bytes) throws IOException {
    byte[][] b = new byte[1][];
    String licstring = Crypt.getLicenseEncryptionSeed();
    if (Crypt.verify(licstring, b, bytes)) {
      Properties p = readProps(b[0]);
      readAllData(PropertiesGetPutProperty.createInstance(p));
      // Expiry is judged against the clock at load time only; the state is not recomputed
      // afterwards.
      if (!verifyDate()) {
        setLicenseState(getLicenseExpiredMessage(), LICENSE_EXPIRED);
      } else {
        setLicenseState(null, LICENSE_OK);
      }
    } else {
      setLicenseState(getLicenseDecryptionFailedMessage(), LICENSE_BOGUS);
    }
  }

  /**
   * Must run after the fields are loaded, because the message embeds getExpireDisplay.
   */
  private final String getLicenseExpiredMessage() {
    if(i18n.isReady()) {
      return i18n.core("license_expiration_date_message", new String[] { getExpireDisplay() });
    } else {
      return MessageFormat.format("This copy of TeamPage expired on {0}.", getExpireDisplay());
    }
  }

  private final String getLicenseDecryptionFailedMessage() {
    if(i18n.isReady()) {
      return i18n.core("failed_to_decrypt_license_file_message");
    } else {
      return "Failed to decrypt the license file.";
    }
  }

  /**
   * Overwrites all seventeen contact fields from r, so a key missing from r replaces any earlier
   * value with what loadString returns for it.
   */
  public void readEditable(GetProperty r) {
    company = SimpleProperties.loadString(r, COMPANY);
    street1 = SimpleProperties.loadString(r, STREET1);
    street2 = SimpleProperties.loadString(r, STREET2);
    street3 = SimpleProperties.loadString(r, STREET3);
    city    = SimpleProperties.loadString(r, CITY);
    state   = SimpleProperties.loadString(r, STATE);
    zip     = SimpleProperties.loadString(r, ZIP);
    country = SimpleProperties.loadString(r, COUNTRY);
    // Handle the case if the other country is selected:
    // the country field then holds ZZZ and the actual value is in another attribute.
    if(OTHER_COUNTRY_INICATOR.equals(country)){
      country = SimpleProperties.loadString(r, OTHER_COUNTRY);
    }

    addrtype = SimpleProperties.loadString(r, ADDRTYPE);
    title = SimpleProperties.loadString(r, TITLE);
    firstname = SimpleProperties.loadString(r, FIRSTNAME);
    middleinit = SimpleProperties.loadString(r, MIDDLEINIT);
    lastname = SimpleProperties.loadString(r, LASTNAME);
    jobtitle = SimpleProperties.loadString(r, JOBTITLE);
    email = SimpleProperties.loadString(r, EMAIL);
    phone = SimpleProperties.loadString(r, PHONE);
    fax = SimpleProperties.loadString(r, FAX);
  }

  /**
   * Loads every license field from r and ends with readEditable for the contact fields;
   * writeAllData writes the same keys. Absent keys take the defaults given here: unlimited
   * accounts and projects, allowOutlook and allowPalm true, the other flags false, security 0, uid
   * -1 and a document limit of 0.
   */
  public void readAllData(GetProperty r) {
    // fields
    ownerMasterKey = SimpleProperties.loadString(r, OWNER_MASTER_KEY);
    // A new Vector each time, so lists obtained earlier through getOwnerKeys keep the old entries.
    ownerKeys = new Vector<String>();
    SimpleProperties.loadList(r, OWNER_KEYS, ownerKeys, 1);
    ownerPassword = SimpleProperties.loadString(r, OWNER_PASSWORD);

    licenseID = SimpleProperties.loadString(r, LICENSEID);
    licenseType = SimpleProperties.loadInt(r, LICENSETYPE);

    // Dates are read in the JVM default time zone, the same zone writeAllData uses, so a round
    // trip on one server keeps the same instants.
    expiration = SimpleProperties.loadUrlDate(r, EXPIRATION, TimeZone.getDefault());
    created = SimpleProperties.loadUrlDate(r, CREATED, TimeZone.getDefault());
    maintenance = SimpleProperties.loadUrlDate(r, MAINTENANCE, TimeZone.getDefault());

    numAccounts = SimpleProperties.loadInt(r, NUMACCOUNTS, NO_ACCOUNT_LIMIT);
    numProjects = SimpleProperties.loadInt(r, NUMPROJECTS, NO_PROJECT_LIMIT);

    allowVisitor = SimpleProperties.loadBoolean(r, ALLOWVISITOR);
    allowOutlook = SimpleProperties.loadBoolean(r, ALLOWOUTLOOK, true);
    allowPalm = SimpleProperties.loadBoolean(r, ALLOWPALM, true);
    allowFeeds = SimpleProperties.loadBoolean(r, ALLOWFEEDS, false);
    allowFast = SimpleProperties.loadBoolean(r, ALLOWFAST, false);
    allowAttivio = SimpleProperties.loadBoolean(r, ALLOWATTIVIO, false);
    allowOracle = SimpleProperties.loadBoolean(r, ALLOWORACLE, false);
    allowRac = SimpleProperties.loadBoolean(r, ALLOWRAC, false);
    allowSEW = SimpleProperties.loadBoolean(r, ALLOWSEW, false);
    allowAttivioPlus = SimpleProperties.loadBoolean(r, ALLOWATTIVIOPLUS, false);
    attivioPlusDocLimit = SimpleProperties.loadLong(r, ATTIVIOPLUSDOCLIMIT, 0L);

    allowSecure = SimpleProperties.loadInt(r, ALLOWSECURE, 0);
    isFree5 = SimpleProperties.loadBoolean(r, ISFREE5, false);
    isAttivioOem = SimpleProperties.loadBoolean(r, ISATTIVIOOEM, false);
    uid = SimpleProperties.loadInt(r, UID, -1);
    // Fills the final otherComponents set in place rather than replacing it.
    SimpleProperties.loadListSingleProperty(r, OTHER_COMPONENTS, otherComponents, false);

    // This runs before any write, so writeAllData stores 4 for a license that was loaded with 3.
    if (allowSecure == 3) {
      // treat the older security flag value 3 the same as 4
      allowSecure = 4;
    }

    // contact information
    readEditable(r);
  }

  /**
   * Writes the contact fields under the keys readEditable reads. The country is written as stored,
   * which after readEditable is never OTHER_COUNTRY_INICATOR.
   */
  public void writeEditable(PutProperty w) throws IOException {
    SimpleProperties.saveString(w, COMPANY, company);
    SimpleProperties.saveString(w, STREET1, street1);
    SimpleProperties.saveString(w, STREET2, street2);
    SimpleProperties.saveString(w, STREET3, street3);
    SimpleProperties.saveString(w, CITY, city);
    SimpleProperties.saveString(w, STATE, state);
    SimpleProperties.saveString(w, ZIP, zip);
    SimpleProperties.saveString(w, COUNTRY, country);
    SimpleProperties.saveString(w, ADDRTYPE, addrtype);
    SimpleProperties.saveString(w, TITLE, title);
    SimpleProperties.saveString(w, FIRSTNAME, firstname);
    SimpleProperties.saveString(w, MIDDLEINIT, middleinit);
    SimpleProperties.saveString(w, LASTNAME, lastname);
    SimpleProperties.saveString(w, JOBTITLE, jobtitle);
    SimpleProperties.saveString(w, EMAIL, email);
    SimpleProperties.saveString(w, PHONE, phone);
    SimpleProperties.saveString(w, FAX, fax);
  }

  /**
   * Mirrors readAllData key for key. The accounts and projects calls pass the no-limit sentinel as
   * their default, matching the read side. The output is plain properties; encoding and signing
   * are left to the caller.
   */
  public void writeAllData(PutProperty w) throws IOException {
    SimpleProperties.saveString(w, OWNER_MASTER_KEY, ownerMasterKey);
    SimpleProperties.saveList(w, OWNER_KEYS, ownerKeys, 1);
    SimpleProperties.saveString(w, OWNER_PASSWORD, ownerPassword);

    SimpleProperties.saveString(w, LICENSEID, licenseID);
    SimpleProperties.saveInt(w, LICENSETYPE, licenseType);

    SimpleProperties.saveUrlDate(w, EXPIRATION, expiration, TimeZone.getDefault());
    SimpleProperties.saveUrlDate(w, CREATED, created, TimeZone.getDefault());
    SimpleProperties.saveUrlDate(w, MAINTENANCE, maintenance, TimeZone.getDefault());

    SimpleProperties.saveInt(w, NUMACCOUNTS, numAccounts, NO_ACCOUNT_LIMIT);
    SimpleProperties.saveInt(w, NUMPROJECTS, numProjects, NO_PROJECT_LIMIT);

    SimpleProperties.saveBoolean(w, ALLOWVISITOR, allowVisitor);
    SimpleProperties.saveBoolean(w, ALLOWOUTLOOK, allowOutlook);
    SimpleProperties.saveBoolean(w, ALLOWPALM, allowPalm);
    SimpleProperties.saveBoolean(w, ALLOWFEEDS, allowFeeds);
    SimpleProperties.saveBoolean(w, ALLOWFAST, allowFast);
    SimpleProperties.saveBoolean(w, ALLOWATTIVIO, allowAttivio);
    SimpleProperties.saveBoolean(w, ALLOWORACLE, allowOracle);
    SimpleProperties.saveBoolean(w, ALLOWRAC, allowRac);
    SimpleProperties.saveBoolean(w, ALLOWSEW, allowSEW);
    SimpleProperties.saveBoolean(w, ALLOWATTIVIOPLUS, allowAttivioPlus);
    SimpleProperties.saveLong(w, ATTIVIOPLUSDOCLIMIT, attivioPlusDocLimit);

    SimpleProperties.saveInt(w, ALLOWSECURE, allowSecure);
    SimpleProperties.saveBoolean(w, ISFREE5, isFree5);
    SimpleProperties.saveBoolean(w, ISATTIVIOOEM, isAttivioOem);
    SimpleProperties.saveInt(w, UID, uid);
    SimpleProperties.saveListSingleProperty(w, OTHER_COMPONENTS, otherComponents, true, false);

    // contact information
    writeEditable(w);
  }

  /**
   * Copies only the contact fields from o; license fields and state stay as they were. Contact,
   * street and licensee display strings already cached keep their earlier values.
   */
  public void updateEditable(CLicenseInfo o) {
    company = o.company;
    street1 = o.street1;
    street2 = o.street2;
    street3 = o.street3;
    city = o.city;
    state = o.state;
    zip = o.zip;
    country = o.country;
    addrtype = o.addrtype;
    title = o.title;
    firstname = o.firstname;
    middleinit = o.middleinit;
    lastname = o.lastname;
    jobtitle = o.jobtitle;
    email = o.email;
    phone = o.phone;
    fax = o.fax;
  }
  	
  public void formatMinimalForFeedback(StringBuilder sb) { formatMinimalForFeedback(sb, "\n"); }
  /**
   * Writes the section title and one line with the license ID, or an empty value when there is
   * none.
   */
  public void formatMinimalForFeedback(StringBuilder sb, String sep) {
    formatFeedbackSectionTitle(sb, "License Information");
    sb.append(sep).append("            License ID: ").append(StringUtils.defaultString(getLicenseID())).append(sep);
  }
  
  public void formatForFeedback(StringBuilder sb) { formatForFeedback(sb, "\n"); }
  /**
   * Builds a plain-text report in three titled sections, with labels padded so their colons line
   * up. When isAttivioOem() is true, a marker goes before the first title on the same line. Blank
   * lines come from doubled separators.
   */
  public void formatForFeedback(StringBuilder sb, String sep) {
    if (isAttivioOem()){
      sb.append("Attivio OEM");
    }
    formatFeedbackSectionTitle(sb, "License Information");
		sb.append(sep).append("            License ID: "+StringUtils.defaultString(getLicenseID()));
		sb.append(sep).append("            Expiration: "+StringUtils.defaultString(getExpireDisplay()));
		sb.append(sep).append("           Maintenance: "+StringUtils.defaultString(getMaintenanceDisplay()));
		sb.append(sep).append("    Evaluation License: "+(getLicenseType()==EVALUATION?"yes":"no"));
		sb.append(sep).append("    Number of Accounts: "+(hasAccountLimit()?String.valueOf(getNumAccounts()):"unlimited"));
		sb.append(sep).append("    Number of Projects: "+(hasProjectLimit()?String.valueOf(getNumProjects()):"unlimited"));
		sb.append(sep).append("        Allow Visitors: "+(allowVisitor()?"yes":"no"));
		sb.append(sep).append("    Feed Input Support: "+(allowFeeds()?"yes":"no"));
		sb.append(sep).append("   FAST Search Support: "+(allowFast()?"yes":"no"));
    sb.append(sep).append("Attivio Search Support: "+(allowAttivio()?"yes":"no"));
    sb.append(sep).append("    Oracle/RDB Support: "+(allowOracle()?"yes":"no"));
    sb.append(sep).append("           RAC Support: "+(allowRac()?"yes":"no"));
		sb.append(sep).append("      Security Support: "+getAllowSecureDisplay());
		sb.append(sep).append("        Owner Password: "+(allowOwner()?"yes":"no"));
    // The doubled sep leaves a blank line before this second group of license lines.
    sb.append(sep).append(sep).append("  Attivio Plus Support: " + (allowAttivioPlus() ? "yes" : "no"));
    sb.append(sep).append("           SEW Support: " + (allowSEW() ? "yes" : "no"));
    sb.append(sep).append("Attivio Plus Doc Limit: " + attivioPlusDocLimit());
    sb.append(sep).append("      Other Components: " + NativeTypeConversion.listToString(otherComponents, true));
		sb.append(sep).append(sep);
		
		formatFeedbackSectionTitle(sb,"Company Information");
		sb.append(sep).append("   Company/Institution: "+StringUtils.defaultString(getCompany()));
		// Later street lines are indented by sep plus 24 spaces, so they sit under the first
		// street value.
		sb.append(sep).append("        Street Address: "+StringUtils.defaultString(getStreets(sep+"                        ")));
		sb.append(sep).append("                        "+StringUtils.defaultString(getCity())+", "+StringUtils.defaultString(getState())+" "+StringUtils.defaultString(getZip())+" "+StringUtils.defaultString(getCountry()));
		sb.append(sep).append(sep);
		formatFeedbackSectionTitle(sb, "Contact");
		sb.append(sep).append("                  Name: "+StringUtils.defaultString(getContact()));
		sb.append(sep).append("             Job title: "+StringUtils.defaultString(getJobtitle()));
		sb.append(sep).append("         Email address: "+StringUtils.defaultString(getEmail()));
		sb.append(sep).append("                 Phone: "+StringUtils.defaultString(getPhone()));
		sb.append(sep).append("                   Fax: "+StringUtils.defaultString(getFax()));
    sb.append(sep).append(sep);
	}
  
  /**
   * Writes "-- " plus the title plus a dashed rule, with no trailing separator; callers add sep
   * themselves.
   */
  public static final void formatFeedbackSectionTitle(StringBuilder sb, String title){
    sb.append("-- ").append(title).append(" ------------------------------");
  }

  /**
   * Returns the same view object on every call. The view reads this instance's current values at
   * each getProperty call, so nothing is copied.
   */
  public final GetProperty2 forConfigProvider() {
    return asGetProperty2;
  }

  private final GetProperty2 asGetProperty2 = new GetProperty2() {

    @Override
    public String[] getPropertyNames() {
      // Returns the shared public array itself, not a copy.
      return BASIC_LICENSE_INFO_PROPERTY_NAMES;
    }

    @Override
    public String getProperty(String propertyName) {
      // Maps each name to a getter, rendering booleans and numbers with String.valueOf and
      // security as its display label. It also answers oracle, rac and OTHER_COMPONENTS, which
      // getPropertyNames does not list. Any other name gives null.
      if(propertyName.equals("id")) {
        return getLicenseID();
      } else if(propertyName.equals("masterownerid")) {
        return getOwnerMasterKey();
      } else if(propertyName.equals("otherownerids")) {
        return getAdditionalKeys();
      } else if(propertyName.equals("expiration")) {
        return getExpireDisplay();
      } else if(propertyName.equals("maintenance")) {
        return getMaintenanceDisplay();
      } else if(propertyName.equals("eval")) {
        return String.valueOf(getLicenseType() == EVALUATION);
      } else if(propertyName.equals("accounts_limited")) {
        return String.valueOf(hasAccountLimit());
      } else if(propertyName.equals("accounts")) {
        return String.valueOf(getNumAccounts());
      } else if(propertyName.equals("projects_limited")) {
        return String.valueOf(hasProjectLimit());
      } else if(propertyName.equals("projects")) {
        return String.valueOf(getNumProjects());
      } else if(propertyName.equals("visitor")) {
        return String.valueOf(allowVisitor());
      } else if(propertyName.equals("feeds")) {
        return String.valueOf(allowFeeds());
      } else if(propertyName.equals("fast")) {
        return String.valueOf(allowFast());
      } else if(propertyName.equals("attivio")) {
        return String.valueOf(allowAttivio());
      } else if(propertyName.equals("oracle")) {
        return String.valueOf(allowOracle());
      } else if(propertyName.equals("rac")) {
        return String.valueOf(allowRac());
      } else if(propertyName.equals("sew")) {
        return String.valueOf(allowSEW());
      } else if(propertyName.equals("attivioplus")) {
        return String.valueOf(allowAttivioPlus());
      } else if(propertyName.equals("attivioplus_doc_limit")) {
        return String.valueOf(attivioPlusDocLimit());
      }else if(propertyName.equals("security")) {
        return getAllowSecureDisplay();
      } else if(propertyName.equals("ownerpassword")) {
        return String.valueOf(allowOwner());
      } else if(propertyName.equals("org_name")) {
        return getCompany();
      } else if(propertyName.equals("org_streetaddress")) {
        return getStreets("<br>");
      } else if(propertyName.equals("org_city")) {
        return getCity();
      } else if(propertyName.equals("org_state")) {
        return getState();
      } else if(propertyName.equals("org_zip")) {
        return getZip();
      } else if(propertyName.equals("org_country")) {
        return getCountry();
      } else if(propertyName.equals("org_type")) {
        return getAddrType();
      } else if(propertyName.equals("contact_name")) {
        return getContact();
      } else if(propertyName.equals("contact_title")) {
        return getJobtitle();
      } else if(propertyName.equals("contact_email")) {
        return getEmail();
      } else if(propertyName.equals("contact_phone")) {
        return getPhone();
      } else if(propertyName.equals("contact_fax")) {
        return getFax();
      } else if(propertyName.equals("attiviooem")) {
        return String.valueOf(isAttivioOem());
      } else if(propertyName.equals("free5")) {
        return String.valueOf(isFree5());
      } else if (propertyName.equals(OTHER_COMPONENTS)) {
        return NativeTypeConversion.listToString(otherComponents, true);
      }
      return null;
    }

  };

  /**
   * Returns a new HashSet copy, so callers can change it without touching the license's own set.
   */
  public final Set<String> getOtherLicensedComponents(){
    return new HashSet<String>(otherComponents);
  }
}
