/*
 * Represents one server license: load reads the payload bytes from the installed license file or
 * an uploaded temp file, Crypt.verify checks them, readProps turns them into Properties, and
 * readAllData fills the fields before setLicenseState records the state and maintenance status.
 * Static helpers check and install uploads and then expire LicenseCache, create a community
 * license when no file exists, and convert payloads to and from base64 properties and web text.
 * Instance getters feed display text, limit checks, a feedback report, a map view and a
 * GetProperty view. setLicenseState must run after the fields are loaded, because it derives the
 * maintenance status from them.
 */
package tsi.admin;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.admin.LicenseRules_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Stream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.admin.license.IdGenerator;
import tsi.admin.license.LicenseCreator;
import tsi.http.DataParser;
import tsi.sdk.props.PropertiesGetPutProperty;
import tsi.util.Crypt;
import tsi.util.DateFormatUtil;

/**
 * Boxing warnings are silenced because asMap puts many int, long and boolean fields into a
 * Map<String, Object>.
 */
@SuppressWarnings("boxing")
public class CLicenseInfo {

	public static final String UNKNOWN_VALUE = "Unknown";

	/**
	 * Transfer encoding name handed to MimeUtility for the license payload; base64 turns the bytes
	 * into ASCII text and back.
	 */
	public static final String LICENSE_ENCODING_OBFUSCATE = "base64";
	/**
	 * Web text uses the same encoding name, so readLicenseFileFromWeb and writeLicenseFileToWeb
	 * encode and decode the same way as readProps and writePropsToStream.
	 */
	public static final String LICENSE_ENCODING_WEB = LICENSE_ENCODING_OBFUSCATE;

	/**
	 * Comment line that Properties.store writes at the top of every payload produced by
	 * writePropsToStream.
	 */
	public static final String LICENSE_HEADER = "License Properties File";

	/**
	 * Country value that readEditable treats as a marker: when COUNTRY holds it, the country is
	 * taken from the OTHER_COUNTRY property instead.
	 */
	public static final String OTHER_COUNTRY_INICATOR = "ZZZ";
	public static final String OTHER_COUNTRY = "countryother";
	/**
	 * A count of -1 means no limit; hasAccountLimit and hasProjectLimit compare against these, and
	 * readAllData uses them as the defaults when the keys are absent.
	 */
	public static final int NO_PROJECT_LIMIT = -1;
	public static final int NO_ACCOUNT_LIMIT = -1;
	/**
	 * Keys for the owner credentials, read and written together by readAllData and writeAllData.
	 */
	public static final String OWNER_MASTER_KEY = "masterkey";
	public static final String OWNER_KEYS = "ownerkeys";
	public static final String OWNER_PASSWORD = "ownerpassword";

	//
	// Define the keys that will be used in storing and loading the license file.
    public static final String LICENSEID = "id";
    public static final String LICENSETYPE = "type";
    public static final String EXPIRATION = "expires";
    public static final String CREATED = "created";
    public static final String MAINTENANCE = "maintenance";
    public static final String NUMACCOUNTS = "accounts";
    public static final String NUMPROJECTS = "projects";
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
	/**
	 * Numeric id key; readAllData loads it with -1 as the default.
	 */
	public static final String UID = "uid";
	/**
	 * COMPANY through FAX are the editable contact keys shared by readEditable, writeEditable and
	 * updateEditable; the keys above are handled only by readAllData and writeAllData.
	 */
	public static final String COMPANY = "company";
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
	 * Key for the extra licensed component names, written as one property by writeAllData and read
	 * back as a list by readAllData.
	 */
	public static final String OTHER_COMPONENTS = "other_components";

	/**
	 * License kind, stored by writeAllData as its ordinal and decoded by fromCode, so a constant's
	 * position is its stored code.
	 */
	public enum Type {

		STANDARD, EVALUATION, REDISTRIBUTION, COMMUNITY; // Only add new values to the end of this list, to preserve
															// old code.

		public static final Type fromCode(int code) {
			// Codes outside 0 to values().length-1 map to STANDARD instead of throwing; with the
			// four constants, code 7 and code -2 both yield STANDARD, while 3 yields COMMUNITY.
			if (code < 0) {
				return STANDARD; // Just in case, we'll guess standard license for invalid codes.
			}
			Type[] types = Type.values();
			if (code >= types.length) {
				return STANDARD; // Just in case, we'll guess standard license for invalid codes.
			} else {
				return types[code];
			}
		}

		public final String getDisplayName() {
			// Looks up a translated label under a key built from the lower-cased constant name,
			// e.g. EVALUATION uses license_type_evaluation.
			return i18n.core("license_type_" + name().toLowerCase());
		}

	}

	/**
	 * Coarse public state derived from the private licenseState code.
	 */
	public enum Status {

		NONE, OK, EXPIRED, INVALID;

		public static final Status get(CLicenseInfo licenseInfo) {
			// Checks run in this order, so a null info or a missing file is NONE before any other
			// test; EXPIRED is only set by loadFromBytes after the payload has already passed
			// verification.
			if (licenseInfo == null || licenseInfo.isMissing()) {
				return NONE;
			} else if (licenseInfo.isExpired()) {
				return EXPIRED;
			} else if (licenseInfo.isBogus()) {
				return INVALID;
			} else {
				return OK;
			}
		}

	}

	/**
	 * Private state codes kept in licenseState; a new instance starts as LICENSE_MISSING until a
	 * load or setLicenseState changes it.
	 */
	private static final int LICENSE_OK = 1;
	private static final int LICENSE_MISSING = 2;
	private static final int LICENSE_BOGUS = 3;
	private static final int LICENSE_EXPIRED = 4;

	/**
	 * Maintenance standing, computed by getInitMaintenanceStatus each time setLicenseState runs
	 * and read by isMaintenanceExpired and getMaintenanceExpirationMessageHtml.
	 */
	private enum MaintenanceStatus {

		REQUIRED_OK, REQUIRED_MISSING, REQUIRED_EXPIRED, NOT_REQUIRED, NO_LICENSE;

	}

	/**
	 * Names advertised by the GetProperty view; getProperty in asGetProperty maps each of them to
	 * a value, mixing raw keys such as LICENSEID with derived names such as org_full_address_html.
	 */
	private static final Set<String> basicLicenseInfoPropertyNames() {
		return ImmutableSet.of(LICENSEID, "masterownerid", "otherownerids", "expiration", MAINTENANCE, "eval", LICENSETYPE, "displayType",
				"accounts_limited", NUMACCOUNTS, "projects_limited", NUMPROJECTS, "visitor", "feeds", "fast", "attivio",
				"security", "ownerpassword",
				"org_full_address_text", "org_full_address_html", "org_name", "org_streetaddress", "org_city",
				"org_state", "org_zip", "org_country", "org_type",
				"contact_name", "contact_title", "contact_email", "contact_phone", "contact_fax", "sew", "attivioplus",
				"attivioplus_doc_limit", "attiviooem", "free5");

	}

	/**
	 * Component names that asMap reports as individual other_<name> flags; any other entry of
	 * otherComponents goes into the other_custom list instead.
	 */
	public static final Set<String> getStandardModuleNames() {
		return ImmutableSet.of("solr", "sigreq", "qm", "ci", "sm", "tom", "azuread");
	}

	/**
	 * Writes a heading of the form "-- title " followed by a fixed run of dashes, with no trailing
	 * separator; callers append their own.
	 */
	public static final void formatFeedbackSectionTitle(StringBuilder sb, String title) {
		sb.append("-- ").append(title).append(" ------------------------------");
	}

	/**
	 * Checks the files of a parsed upload request by handing them to the list overload.
	 */
	public static final void testUploadedLicenseFile(DataParser dataParser) throws Exception {
		testUploadedLicenseFile(dataParser.getFiles());
	}

	/**
	 * Throws on the first problem found and returns normally for a usable file; nothing is
	 * installed here, and an expired license passes because isValidLicense only rejects bogus or
	 * missing ones.
	 */
	public static final void testUploadedLicenseFile(List<? extends TempFile> uploadedFiles) throws Exception {
		if (uploadedFiles.isEmpty()) {
			throw new TractionRuntimeException(i18n.core("generic_error_message_upload_failed"));
		}
		// Only the first file is checked; extra files are just logged.
		if (uploadedFiles.size() > 1) {
			Debug.logWarning("There was more than one file uploaded from License Setup.");
		}

		// Now test to see if these uploaded license files are good license files...
		TempFile uploadedLicenseFile = uploadedFiles.getFirst();
		FileData fd = uploadedLicenseFile.getFileData();
		// An upload error recorded in the file data is raised with its own message before the size
		// check.
		if (fd.hasError()) {
			throw new TractionRuntimeException(fd.getErrorMessage());
		}
		long fsz = uploadedLicenseFile.getByteSize();
		// A zero-byte upload is rejected before any attempt to parse it.
		if (fsz == 0) {
			throw new TractionRuntimeException(i18n.core("ssetup_license_bad_license_file_location_message"));
		}
		// The temp file is fully loaded and verified here; any non-null message is thrown as is.
		String validLicenseErrorMessage = isValidLicense(uploadedLicenseFile);
		if (validLicenseErrorMessage != null) {
			throw new TractionRuntimeException(validLicenseErrorMessage);
		}
	}

	/**
	 * Copies the uploaded file to the server license location, then deletes the temp file and
	 * expires LicenseCache; the input stream is closed by try-with-resources before the delete.
	 */
	public static final void installLicenseFile(TempFile uploadedLicenseFile) throws IOException {
		try (InputStream licenseIn = uploadedLicenseFile.getInputStream()) {
			IOUtil.CopyResult result = installLicenseFile(licenseIn);
			// A size mismatch is only logged; the installed file is kept.
			if (result != null && uploadedLicenseFile.getByteSize() != result.getBytesWritten()) {
				Debug.logWarning("The number of bytes copied for this license file was "
						+ result.getBytesWritten()
						+ " but the size of the file was "
						+ uploadedLicenseFile.getByteSize()
						);
			}
		}

		// If the copy throws, this delete and the cache expiry below are skipped, so the temp file
		// stays in place.
		uploadedLicenseFile.delete();

		// Now, we need to ensure that no further calls to getCurrentLicense() in this JVM process return a stale cached
		// value.
		LicenseCache.expire();
	}

	/**
	 * Synchronized on the class, so two installs cannot interleave deleting and writing the same
	 * license file.
	 */
	private static final synchronized IOUtil.CopyResult installLicenseFile(InputStream newLicenseIn) throws IOException {
		File licenseFile = ServerAdmin.getLicenseFile();

		// The old file is removed before the new one is opened for writing.
		if (licenseFile.exists()) { // delete current license file if exists
			JavaFileUtil.deleteOrDeleteOnExit(licenseFile);
		}

		OutputStream licenseFileOut = null;
		try {
			licenseFileOut = JavaFileUtil.getBufferedOutputStream(licenseFile);
			// Long.MAX_VALUE acts as no byte limit, so the whole input is copied to end of stream.
			return IOUtil.copyToEOF(newLicenseIn, licenseFileOut, Long.MAX_VALUE);
		} catch (Exception e) {
			Debug.logError(e, "There was an unexpected problem installing a license file");
			// throwInstallationFailureException always throws, so control never reaches the return
			// below.
			throwInstallationFailureException(e);
		} finally {
			// Flushing before closing pushes buffered bytes to disk on both the success and the
			// failure path.
			IOUtil.flush(licenseFileOut);
			IOUtil.close(licenseFileOut);
		}
		return null; // won't get here
	}

	/**
	 * Rethrows IOException and unchecked exceptions unchanged, so callers see the original type;
	 * any other checked exception is wrapped in the SDK's runtime exception.
	 */
	private static final void throwInstallationFailureException(Exception e) throws IOException {
		if (e instanceof IOException) throw (IOException) e;
		if (e instanceof RuntimeException) throw (RuntimeException) e;

		// Just in case some exception (e.g., a CheckedException) other than IOException or RuntimeException was thrown
		throw new TractionRuntimeException(e);
	}

	/**
	 * Maps Status.get to a translated administrator message; an OK evaluation license gets the ok
	 * message and an evaluation note joined by a space.
	 */
	public static final String getStatusDisplayMessageForAdministrator(CLicenseInfo licenseInfo) {
		switch (Status.get(licenseInfo)) {
		case NONE:
			return i18n.core("ssetup_license_new_server_message");
		case OK:
			return licenseInfo.getLicenseType() == Type.EVALUATION
					? i18n.core("ssetup_license_ok_message") + " " + i18n.core("ssetup_license_ok_evaluation_message")
					: i18n.core("ssetup_license_ok_message");
		case EXPIRED:
			return i18n.core("ssetup_license_evaluation_expired_message");
		case INVALID:
			return i18n.core("ssetup_license_bogus_message");
		}
		// Every Status constant returns above, so this throw is reached only if a constant is
		// added without a case here.
		throw new MatchException(null, null);
	}

	/**
	 * Same mapping as the administrator version, but with fixed English text and an empty string
	 * for OK.
	 */
	public static final String getStatusDisplayMessageForOther(CLicenseInfo licenseInfo) {
		// These messages are English-only.
		switch (Status.get(licenseInfo)) {
		case NONE:
			return "The server license is missing, or has not yet been installed.";
		case OK:
			return "";
		case EXPIRED:
			return "This license has expired.";
		case INVALID:
			return "There is a problem with the license for this server.";
		}
		throw new MatchException(null,null);
	}

	/**
	 * Returns null when the file at path holds a readable license, expired ones included, and a
	 * translated error message otherwise.
	 */
	public static String isValidLicense(String path) {
		return isValidLicense(load(new File(path)), path);
	}

	public static String isValidLicense(TempFile file) {
		return isValidLicense(load(file), file.getTempFilePath());
	}

	/**
	 * A null return means the payload loaded and verified; callers treat any non-null string as
	 * the error to show.
	 */
	private static String isValidLicense(CLicenseInfo check, String path) {
		if (check.isBogus()) {
			return i18n.core("ssetup_license_file_not_license_file_or_corrupt_message");
		} else if (check.isMissing()) {
			return i18n.core("ssetup_license_no_file_at_that_location_message", path);
		} else {
			return null;
		}
	}

	/**
	 * Returns countdown text for an expired license and null for every other state, including
	 * missing and bogus ones.
	 */
	public static String isExpiredLicense(String path) {
		return isExpiredLicense(load(new File(path)));
	}

	public static String isExpiredLicense(TempFile file) {
		return isExpiredLicense(load(file));
	}

	private static String isExpiredLicense(CLicenseInfo check) {
		if (check.isExpired()) {
			return check.getCountdownDisplay();
		} else {
			return null;
		}
	}

	/**
	 * Reads the installed license and computes daysLeft from the current clock; plain load leaves
	 * daysLeft at its initial 0.
	 */
	public static CLicenseInfo loadCurrent() {
		CLicenseInfo ret = load(ServerAdmin.getLicenseFile());
		ret.updateDaysLeft(System.currentTimeMillis());
		return ret;

	}

	/**
	 * Never throws: a missing file yields a MISSING instance with a locate message, and any other
	 * failure, including a failed read or parse, yields a BOGUS instance whose problem is the
	 * exception text.
	 */
	public static CLicenseInfo load(File licenseFile) {
		CLicenseInfo li = new CLicenseInfo();
		try {
			// filename is set first because loadBytes reads the path from this field.
			li.filename = licenseFile.getPath();
			byte[] b = li.loadBytes();
			// loadFromBytes sets the state itself on both the verified and the unverified path;
			// only exceptions reach the catches below.
			li.loadFromBytes(b);
		} catch (FileNotFoundException e) {
			li.setLicenseState(getFailedToLocateLicenseFileMessage(licenseFile.getPath()), LICENSE_MISSING);
		} catch (Throwable e) {
			li.setLicenseState(e.toString(), LICENSE_BOGUS);
		}
		return li;
	}

	/**
	 * Prints the stack trace to Debug.err when that stream is set, falling back to System.err.
	 */
	private static final void logUnderlyingError(Throwable e) {
		if (Debug.err == null) {
			e.printStackTrace(System.err);
		} else {
			e.printStackTrace(Debug.err);
		}
	}

	/**
	 * i18n may not be ready yet, so an English MessageFormat text is used then; e.g. filename
	 * a.lic gives: Failed to locate the license file "a.lic".
	 */
	private static final String getFailedToLocateLicenseFileMessage(String filename) {
		if (i18n.isReady()) {
			return i18n.core("failed_to_locate_license_file_message", filename);
		} else {
			return MessageFormat.format("Failed to locate the license file \"{0}\".", filename);
		}
	}

	/**
	 * Same outcome rules as load(File), but reads the whole temp file into memory and also prints
	 * the underlying error; filename stays null on the returned instance.
	 */
	public static final CLicenseInfo load(TempFile file) {
		CLicenseInfo li = new CLicenseInfo();
		try (InputStream licenseIn = file.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			IOUtil.copyToEOF(licenseIn, bytes);
			li.loadFromBytes(bytes.toByteArray());
		} catch (FileNotFoundException e) {
			logUnderlyingError(e);
			li.setLicenseState(getFailedToLocateLicenseFileMessage(file.getTempFilePath()), LICENSE_MISSING);
		} catch (Throwable e) {
			logUnderlyingError(e);
			li.setLicenseState(e.toString(), LICENSE_BOGUS);
		}

		return li;
	}

	/**
	 * Builds an instance holding only the contact fields; its license state stays MISSING and its
	 * dates keep their construction-time values.
	 */
	public static CLicenseInfo readEditableCreate(GetProperty r) {
		CLicenseInfo ret = new CLicenseInfo();
		ret.readEditable(r);
		return ret;
	}

	/**
	 * Long date style; the translated formatter is used once i18n is ready, otherwise the server
	 * environment's formatter.
	 */
	private static final DateFormat getDisplayDateFormat() {
		if (i18n.isReady()) {
			return DateFormats.getDateInstance(DateFormat.LONG);
		} else {
			return DateFormatUtil.getServerEnvironmentDateInstance(DateFormat.LONG);
		}
	}

	/**
	 * Drops null and blank parts, HTML-escapes the rest when html is true, joins them and returns
	 * null instead of an empty result; e.g. parts X, blank, null, Y with separator ", " give X, Y.
	 */
	private static final String joinNonBlank(String separator, boolean html, String... components) {
		Stream<String> stream = Arrays.stream(components)
				.filter(StringUtils::isNotBlank);
		if (html) {
			stream = stream.map(HtmlUtil::getClassicHtmlText);
		}
		return StringUtils.trimToNull(StringUtil.join(stream.iterator(), separator));
	}

	/**
	 * Builds an instance from raw payload bytes; the state comes from loadFromBytes and filename
	 * stays null.
	 */
	public static CLicenseInfo loadFromBytesCreate(byte[] bytes) throws IOException {
		CLicenseInfo ret = new CLicenseInfo();
		ret.loadFromBytes(bytes);
		return ret;
	}

	/**
	 * Decodes base64 payload bytes into Properties; a decoding or parse error is logged and the
	 * Properties object is returned anyway, so absent keys fall back to readAllData's defaults.
	 */
	public static Properties readProps(byte[] encryptBytes) {
		ByteArrayInputStream bais = new ByteArrayInputStream(encryptBytes);
		Properties p = new Properties();
		try {
			// MimeUtility.decode wraps the stream so Properties.load reads decoded bytes.
			InputStream is = MimeUtility.decode(bais, LICENSE_ENCODING_OBFUSCATE);
			p.load(is);
		} catch (IOException | MessagingException e) {
			Debug.logError(e, "There was a problem reading the license file.");
		}

		return p;
	}

	/**
	 * Inverse of readProps: stores the properties with LICENSE_HEADER as the comment line and
	 * base64-encodes the result.
	 */
	public static byte[] writeProps(Properties p) throws IOException {
		return writePropsToStream(p).toByteArray();
	}

	public static ByteArrayOutputStream writePropsToStream(Properties p) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			OutputStream wrapper = MimeUtility.encode(baos, LICENSE_ENCODING_OBFUSCATE);

			p.store(wrapper, LICENSE_HEADER);
			// Flushing pushes the encoder's buffered output into baos before baos is returned.
			wrapper.flush();
		} catch (MessagingException e) {
			// An unknown encoding is only logged, so the caller receives whatever bytes were
			// written, possibly none.
			Debug.logSevere(e, "The encoding '" + LICENSE_ENCODING_OBFUSCATE + "' could not be resolved");
		}
		return baos;
	}

	/**
	 * Decodes base64 text from a web form into license bytes; the string becomes bytes in the
	 * platform default charset, and null is returned on any decoding error.
	 */
	public static byte[] readLicenseFileFromWeb(String encodeBytes) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(encodeBytes.getBytes());
			InputStream is = MimeUtility.decode(bais, LICENSE_ENCODING_WEB);
			return IOUtil.readContentBytes(is);
		} catch (IOException | MessagingException e) {
			Debug.logError(e, "There was a problem reading this license");
			return null;
		}
	}

	/**
	 * Encodes license bytes as base64 text for a web form; baos.toString uses the platform default
	 * charset, and null is returned on error.
	 */
	public static String writeLicenseFileToWeb(byte[] license) {
		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			OutputStream os = MimeUtility.encode(baos, LICENSE_ENCODING_WEB);
			os.write(license);
			os.flush();

			return baos.toString();
		} catch (IOException | MessagingException e) {
			Debug.logError(e, "There was a problem writing this license");
			return null;
		}
	}

	/**
	 * Runs only when no license file exists, so an installed license is never replaced; a failure
	 * to write is logged and not passed to the caller.
	 */
	public static final void createCommunityLicenseIfNecessary() {
		File licenseFile = ServerAdmin.getLicenseFile();
		if (licenseFile.exists()) {
			return; // no need to create new license
		}

		try {
			LicenseCreator.write(getCommunityLicense(), licenseFile);
		} catch (Exception e) {
			Debug.logSevere(e, "Failed to automatically create community license at " + licenseFile);
			return;
		}

		Debug.logImportantInfo("Successfully created new community license at " + licenseFile + ".");
	}

	/**
	 * Builds an in-memory community license: five accounts, five projects, no expiration or
	 * maintenance date, a freshly generated id, owner key and owner password, and security level
	 * 4.
	 */
	private static final CLicenseInfo getCommunityLicense() {
		CLicenseInfo license = new CLicenseInfo();

		license.licenseType = Type.COMMUNITY;
		license.addrtype = "Business";
		license.expiration = null; // no expiration date for community license
		license.maintenance = null;
		license.numAccounts = 5;
		license.numProjects = 5;
		license.allowFast = false;
		license.allowAttivio = false; // community edition does not allow Attivio search
		IdGenerator ids = new IdGenerator();
		license.licenseID = ids.generateLicenseId();
		license.ownerKeys = ImmutableList.of(ids.generateOwnerKey());
		license.ownerPassword = ids.generateOwnerPassword();

		license.allowVisitor = true;
		license.allowSEW = true;
		// Level 4 is shown by getAllowSecureDisplay with the client-authentication text, the same
		// level that readAllData converts 3 into.
		license.allowSecure = 4;
		// Setting OK last lets getInitMaintenanceStatus see COMMUNITY and store NOT_REQUIRED
		// despite the null maintenance date.
		license.setLicenseState(null, LICENSE_OK);
		return license;

	}

	/**
	 * Wraps the translated contact address in a mailto link and inserts it into the translated
	 * renewal text.
	 */
	private static final String getMaintenanceRenewalMessageHtml() {
		String contactAddress = i18n.core("license_contact_email_address");
		return i18n.core("license_maintenance_expiration_message_renewal_html",
				"<a href=\"mailto:" + contactAddress + "\">" + i18n.core("license_contact_email_address") + "</a>");
	}

	//
	// Instance Section
	//
	private volatile String filename = null;
	/**
	 * Owner data from the payload; allowOwner is true only when the master key appears in
	 * ownerKeys.
	 */
	private volatile String ownerMasterKey = null;
	private volatile ImmutableList<String> ownerKeys = ImmutableList.of();
	private volatile String ownerPassword = null;
	private volatile String licenseID = null;
	private volatile Type licenseType = Type.fromCode(0); // If we don't have valid type data, assume standard license.

	/**
	 * Raw date strings as read, kept next to the parsed Dates; equals compares these strings
	 * rather than the Date objects.
	 */
	private volatile String expirationStr = null;
	private volatile String createdStr = null;
	private volatile String maintenanceStr = null;
	private volatile Date expiration = new Date(); // null when the license never expires
	/**
	 * Dates start as the construction time and are replaced by readAllData; an instance that never
	 * loads keeps them.
	 */
	private volatile Date created = new Date();
	private volatile Date maintenance = new Date();
	/**
	 * Recomputed only inside setLicenseState, so it is a snapshot taken when the state was last
	 * set.
	 */
	private volatile MaintenanceStatus maintenanceStatus = MaintenanceStatus.NOT_REQUIRED;
	/**
	 * -1 means unlimited for both counts.
	 */
	private volatile int numAccounts = 0;
	private volatile int numProjects = 0;

	/**
	 * Feature flags; these defaults hold only until readAllData, which applies its own defaults
	 * for absent keys.
	 */
	private boolean allowVisitor = false;
	private volatile boolean allowOutlook = true;
	private volatile boolean allowPalm = true;
	private volatile boolean allowFeeds = true;

	/**
	 * Security level: 1 shows TLS, 3 and 4 show TLS with client authentication, anything else
	 * shows no encryption.
	 */
	private volatile int allowSecure = 0;

	private volatile boolean allowFast = true;
	private volatile boolean allowAttivio = true;
	private volatile boolean isFree5 = false;
    private volatile boolean isAttivioOem = false;

	/**
	 * Stays -1 unless the payload carries a uid.
	 */
	private volatile int uid = -1;

	private volatile boolean allowOracle = false;
	private volatile boolean allowRac = false;
	private volatile boolean allowSEW = false;
	private volatile boolean allowAttivioPlus = false;
	/**
	 * No initializer, so it starts at 0, the same as the default readAllData uses.
	 */
	private volatile long attivioPlusDocLimit;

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
	 * Extra licensed component names; asMap splits them into standard-module flags and a custom
	 * list.
	 */
	private volatile ImmutableSet<String> otherComponents = ImmutableSet.of();

	// transients
	private volatile String displayContact = null;

	/**
	 * Lazy display caches: once built they are not rebuilt, so later field changes do not show in
	 * getContact, getLimitDisplay or getDisplayStreet.
	 */
	private volatile String limitDisplay = null;
	/**
	 * State code from the LICENSE_* constants, with problem holding the message passed to the last
	 * setLicenseState call.
	 */
	private volatile int licenseState = LICENSE_MISSING;
	private volatile String problem = null;
	/**
	 * Whole days until expiration, set only by updateDaysLeft; negative once the expiry has
	 * passed.
	 */
	private volatile int daysLeft = 0;

	private volatile String displayStreet = null;

	/**
	 * Obtained once per instance from LicenseRules_.getInstance and returned by getRules.
	 */
	private final LicenseRules_ rules;

	private CLicenseInfo() {
		this.rules = LicenseRules_.getInstance(this);
	}

	/**
	 * Builds a fresh mutable map combining raw fields, derived display strings and per-module
	 * flags; keys come from the key constants and from fixed names.
	 */
	public Map<String, Object> asMap() {
		final Map<String, Object> ret = new HashMap<>();

		ret.put("filename", this.filename);

		ret.put(LICENSEID, getLicenseID());
		ret.put(LICENSETYPE, licenseType);
		ret.put("typeDisplay", licenseType.getDisplayName());
		ret.put("ownerMasterKey", this.ownerMasterKey);
		ret.put("ownerKeys", this.ownerKeys);

		ret.put("ownerPassword", this.ownerPassword);
		ret.put("allowOwner", allowOwner());
		ret.put(UID, uid);

		ret.put("isFree5", this.isFree5);
		ret.put("isAttivioOem", this.isAttivioOem);

		ret.put("expiration_display", getExpireDisplay());
		ret.put(CREATED + "_display", getCreatedDisplay());
		ret.put(MAINTENANCE + "_display", getMaintenanceDisplay());
		ret.put("licenseID", licenseID);
		// The type appears twice: as the enum under LICENSETYPE and as its ordinal under
		// licenseType.
		ret.put("licenseType", licenseType.ordinal());
		ret.put("expiration", this.expiration);
		ret.put(CREATED, this.created);
		ret.put(MAINTENANCE, this.maintenance);
		ret.put("numAccounts", this.numAccounts);
		// Negative counts show the translated unlimited text; e.g. -1 shows that text and 25 shows
		// 25.
		ret.put("account_limit_display",
				this.numAccounts < 0
						? i18n.core("ssetup_license_unlimited_accounts")
						: String.valueOf(this.numAccounts));
		ret.put("numProjects", this.numProjects);
		ret.put("project_limit_display",
				this.numProjects < 0
						? i18n.core("ssetup_license_unlimited_accounts")
						: String.valueOf(this.numProjects));
		ret.put("allowVisitor", this.allowVisitor);
		ret.put("allowOutlook", this.allowOutlook);
		ret.put("allowPalm", this.allowPalm);
		ret.put("allowFeeds", this.allowFeeds);
		ret.put("allowSecure", this.allowSecure);
		ret.put("security", getAllowSecureDisplay());
		ret.put("allowOracle", this.allowOracle);
		ret.put("allowRac", this.allowRac);
		ret.put("allowSEW", this.allowSEW);
		ret.put("allowAttivioPlus", this.allowAttivioPlus);
		ret.put("attivioPlusDocLimit", this.attivioPlusDocLimit);
		ret.put("allowFast", this.allowFast);
		ret.put("allowAttivio", this.allowAttivio);
		ret.put(COMPANY, this.company);
		ret.put(STREET1, this.street1);
		ret.put(STREET2, this.street2);
		ret.put(STREET3, this.street3);
		ret.put(CITY, this.city);
		ret.put(STATE, this.state);
		ret.put(ZIP, this.zip);
		ret.put(COUNTRY, this.country);
		ret.put(ADDRTYPE, this.addrtype);
		ret.put("address", getAddressFull("\n", false));
		ret.put("fullname", getNameFull(false));
		ret.put(TITLE, this.title);
		ret.put(FIRSTNAME, this.firstname);
		ret.put(MIDDLEINIT, this.middleinit);
		ret.put(LASTNAME, this.lastname);
		ret.put(JOBTITLE, this.jobtitle);
		ret.put(EMAIL, this.email);
		ret.put(PHONE, this.phone);
		ret.put(FAX, this.fax);
		ret.put("otherComponents", NativeTypeConversion.listToString(this.otherComponents, true));

		List<String> remainingCustomModuleNames = new ArrayList<>();
		Set<String> standardModuleNames = getStandardModuleNames();

		// Example: otherComponents {solr, extra} puts other_solr=true and lists only extra under
		// other_custom; standard modules that are not licensed get no key at all.
		for (String moduleName : otherComponents) {
			if (standardModuleNames.contains(moduleName)) {
				ret.put("other_" + moduleName, true);
			} else {
				remainingCustomModuleNames.add(moduleName);
			}
		}

		ret.put("other_custom", NativeTypeConversion.listToString(remainingCustomModuleNames, true));

		return ret;
	}

	public final String getFilename() {
		return this.filename;
	}

	public final String getLicenseID() {
		return this.licenseID;
	}

	public final Type getLicenseType() {
		return this.licenseType;
	}

	public final String getOwnerMasterKey() {
		return this.ownerMasterKey;
	}

	public final List<String> getOwnerKeys() {
		return this.ownerKeys;
	}

	public final int getNumOwnerKeys() {
		return this.ownerKeys.size();
	}

	/**
	 * Needs a master key and a non-empty key list; e.g. master key K with ownerKeys [J, K] allows
	 * owner access, while an empty list never does.
	 */
	public final boolean allowOwner() {
		if (this.ownerKeys.isEmpty() || this.ownerMasterKey == null) {
			return false;
		} else {
			return this.ownerKeys.contains(this.ownerMasterKey);
		}
	}

	public final String getOwnerPassword() {
		return this.ownerPassword;
	}

	public final boolean hasExpiration() {
		return expiration != null;
	}

	public final Date getExpiration() {
		return this.expiration;
	}

	/**
	 * -1 stands for no expiration date.
	 */
	public final long getExpireMillis() {
		return hasExpiration() ? this.expiration.getTime() : -1;
	}

	public final Date getCreated() {
		return this.created;
	}

	public final Date getMaintenance() {
		return this.maintenance;
	}

	/**
	 * Only the exact value -1 means unlimited here.
	 */
	public final boolean hasAccountLimit() {
		return (this.numAccounts != NO_ACCOUNT_LIMIT);
	}

	public final int getNumAccounts() {
		return this.numAccounts;
	}

	public final boolean hasProjectLimit() {
		return (this.numProjects != NO_PROJECT_LIMIT);
	}

	public final int getNumProjects() {
		return this.numProjects;
	}

	public final boolean allowVisitor() {
		return this.allowVisitor;
	}

	public final boolean allowOutlook() {
		return this.allowOutlook;
	}

	public final boolean allowPalm() {
		return this.allowPalm;
	}

	public final boolean allowFeeds() {
		return this.allowFeeds;
	}

	public final boolean allowAttivio() {
        // A missing permission only counts once the server's database list exists.
        if ( !this.allowAttivio && DbList.getInstance() != null) {
        	return false;
        }
		// Without a database list instance every caller gets true, whatever the stored flag says.
		return true;
	}

	/**
	 * Same rule as allowAttivio, applied to its own flag.
	 */
	public final boolean allowFast() {
        if ( !this.allowFast && DbList.getInstance() != null) {
            return false;
        }
		return true;
	}

	public boolean allowOracle() {
		return this.allowOracle;
	}

	public boolean allowRac() {
		return this.allowRac;
	}

	public final boolean allowSEW() {
		return this.allowSEW;
	}

	public final boolean allowAttivioPlus() {
		return this.allowAttivioPlus;
	}

	public final long attivioPlusDocLimit() {
		return this.attivioPlusDocLimit;
	}

	/**
	 * Returns the raw level after readAllData's 3-to-4 conversion.
	 */
	public final int allowSecure() {
		return this.allowSecure;
	}

	public final boolean isFree5() {
		return this.isFree5;
	}

    public final boolean isAttivioOem() {
        return this.isAttivioOem;
    }

	public final int getUID() {
		return uid;
	}

	public final String getCompany() {
		return this.company;
	}

	public final String getStreet1() {
		return this.street1;
	}

	public final String getStreet2() {
		return this.street2;
	}

	public final String getStreet3() {
		return this.street3;
	}

	public final String getCity() {
		return this.city;
	}

	public final String getState() {
		return this.state;
	}

	public final String getZip() {
		return this.zip;
	}

	public final String getCountry() {
		return this.country;
	}

	public final String getAddrType() {
		return this.addrtype;
	}

	public final String getTitle() {
		return this.title;
	}

	public final String getFirstname() {
		return this.firstname;
	}

	public final String getMiddleinit() {
		return this.middleinit;
	}

	public final String getLastname() {
		return this.lastname;
	}

	public final String getJobtitle() {
		return this.jobtitle;
	}

	public final String getEmail() {
		return this.email;
	}

	public final String getPhone() {
		return this.phone;
	}

	public final String getFax() {
		return this.fax;
	}

	/**
	 * Joins every owner key with ", ", including the master key when it is in the list.
	 */
	public final String getAdditionalKeys() {
		if (this.ownerKeys == null) {
			return "";
		}
		return StringUtil.join(ownerKeys, ", ");
	}

	/**
	 * Built once and cached; e.g. title Dr, first name A, middle initial B and last name C give Dr
	 * A B. C, with blank parts dropped.
	 */
	public final String getContact() {
		if (this.displayContact == null) {
			this.displayContact = StringUtil.join(getDisplayContactProperties(), ' ');
		}
		return this.displayContact;
	}

	private final Iterator<String> getDisplayContactProperties() {
		// Only the middle initial gets a dot here; getNameFull also adds one to the title.
		return Stream.of(this.title, this.firstname, this.middleinit == null ? null : this.middleinit + ".", this.lastname)
				.filter(StringUtils::isNotBlank)
				.iterator();
	}

	/**
	 * street1 starts the result, and street2 and street3 are appended with sep only when they are
	 * non-null.
	 */
	public final String getStreets(String sep) {
		String full = this.street1;

		if (this.street2 != null) {
			full = full + sep + this.street2;
		}

		if (this.street3 != null) {
			full = full + sep + this.street3;
		}

		return full;
	}

	/**
	 * With lineSep \n, street1 1 Main, blank street2, city X, state ST, zip 123 and country Y give
	 * three lines: 1 Main, then X, ST 123, then Y; the outer join passes html false because the
	 * parts are already escaped, so country is escaped on its own.
	 */
	public final String getAddressFull(String lineSep, boolean html) {
		String streets = joinNonBlank(lineSep, html, this.street1, this.street2, this.street3);
		String useCityState = joinNonBlank(", ", html, this.city, joinNonBlank(" ", false, this.state, this.zip));
		
		return joinNonBlank(lineSep, false, streets, useCityState, html
				? HtmlUtil.getClassicHtmlText(this.country)
				: this.country);
	}

	/**
	 * Title and middle initial get a trailing dot when missing, so Mr and J become Mr. and J.;
	 * trimToNull keeps a blank value from turning into a lone dot.
	 */
	public final String getNameFull(boolean html) {
		return joinNonBlank(" ", html,
				Strings.CS.appendIfMissing(StringUtils.trimToNull(this.title), "."),
				this.firstname,
				Strings.CS.appendIfMissing(StringUtils.trimToNull(this.middleinit), "."),
				this.lastname
		);
	}

	/**
	 * Cached with <br> separators, so the text is meant for HTML output.
	 */
	public final String getDisplayStreet() {
		if (this.displayStreet == null) {
			this.displayStreet = getStreets("<br>");
		}
		return this.displayStreet;
	}

	/**
	 * Missing dates show the translated None text instead of a formatted date.
	 */
	private final String getDateDisplayString(Date date) {
		if (date != null) {
			return getDisplayDateFormat().format(date);
		} else {
			return i18n.core("None");
		}
	}

	public final String getExpireDisplay() {
		return getDateDisplayString(this.expiration);
	}

	public final String getMaintenanceDisplay() {
		return getDateDisplayString(this.maintenance);
	}

	/**
	 * Missing and past maintenance both count as expired; NOT_REQUIRED and NO_LICENSE do not.
	 */
	public final boolean isMaintenanceExpired() {
		return switch (this.maintenanceStatus) {
		case REQUIRED_MISSING, REQUIRED_EXPIRED -> true;
		default -> false;
		};
	}

	/**
	 * Returns null unless maintenance is required and missing or expired; administrators also get
	 * the renewal link appended after a space.
	 */
	public final String getMaintenanceExpirationMessageHtml(boolean isServerAdmin) {
		switch (this.maintenanceStatus) {
		case REQUIRED_MISSING:
			String missing = i18n.core("license_maintenance_expiration_message_basic_no_date_html");
			if (isServerAdmin) {
				return missing + " " + getMaintenanceRenewalMessageHtml();
			} else {
				return missing;
			}
		case REQUIRED_EXPIRED:
			String expired = i18n.core("license_maintenance_expiration_message_basic_with_date_html", getMaintenanceDisplay());
			if (isServerAdmin) {
				return expired + " " + getMaintenanceRenewalMessageHtml();
			} else {
				return expired;
			}
		default:
			return null;
		}
	}

	public final String getCreatedDisplay() {
		return getDateDisplayString(this.created);
	}

	public int getDaysLeft() {
		return daysLeft;
	}

	/**
	 * Works in whole hours from the expiry instant; e.g. 30 hours left rounds up to 48 hours,
	 * giving 2 days, while 30 hours past expiry gives -30/24 = -1 because integer division
	 * truncates toward zero.
	 */
	protected void updateDaysLeft(long curtime) {
		long expire = getExpireMillis();
		long diff = (expire - curtime);
		long hours = diff / 1000 / 60 / 60;
		if (hours > 0) {
			// Round up to the next whole day
			hours += (24 - hours % 24);
		}
		daysLeft = (int) (hours / 24);
	}

	/**
	 * Also true for already expired licenses, since a negative daysLeft is below 30.
	 */
	public boolean isExpiringSoon() {
		return (hasExpiration() && this.daysLeft <= 30);
	}

	/**
	 * Text depends on daysLeft: above 1 gives the n-days message, 1 tomorrow, 0 today, -1
	 * yesterday, and below that the days-ago message with the sign flipped, e.g. -5 gives 5;
	 * licenses not expiring soon get an empty string.
	 */
	public String getCountdownDisplay() {
		if (isExpiringSoon()) {
			if (daysLeft > 1) {
				return i18n.core("license_expires_in_n_days_message", String.valueOf(getDaysLeft()));
			} else if (daysLeft == 1) {
				return i18n.core("license_expires_tomorrow_message");
			} else if (daysLeft == 0) {
				return i18n.core("license_expires_today_message");
			} else if (daysLeft == -1) {
				return i18n.core("license_expired_yesterday_message");
			} else {
				return i18n.core("license_expired_n_days_ago_message", Integer.toString(-1 * daysLeft));
			}
		}
		return "";
	}

	public final LicenseRules_ getRules() {
		return rules;
	}

	/**
	 * Shows the licensee only for OK and expired licenses: the contact text, combined with the
	 * company in one translated message when a company is set.
	 */
	public String getLicenseeDisplay() {
		if (!isOK() && !isExpired()) {
			return "";
		} else {
			String contact = getContact();
			String co = getCompany();
			if (co != null) {
				return i18n.core("licensee_name_and_company", contact, co);
			} else {
				return contact;
			}
		}
	}

	/**
	 * Picks one of nine translated messages from the two limits, with singular wording for a count
	 * of exactly 1, and caches the choice; e.g. 1 project and 10 accounts give the single-project
	 * message with 10 users.
	 */
	public String getLimitDisplay() {
		if (this.limitDisplay == null) {
			if (hasAccountLimit()) {
				if (hasProjectLimit()) {
					if (this.numProjects == 1 && this.numAccounts == 1) {
						this.limitDisplay = i18n.core("license_allows_single_user_and_project_message");
					} else if (this.numProjects == 1) {
						this.limitDisplay = i18n.core("license_allows_single_project_and_n_users_message", Integer
								.toString(this.numAccounts));
					} else if (this.numAccounts == 1) {
						this.limitDisplay = i18n.core(
								"license_allows_n_projects_and_single_user_message", Integer.toString(this.numProjects));
					} else {
						this.limitDisplay = i18n.core("license_allows_n_projects_and_n_users_message", Integer
								.toString(this.numProjects), Integer.toString(this.numAccounts));
					}
				} else {
					if (this.numAccounts == 1) {
						this.limitDisplay = i18n.core("license_allows_unlimited_projects_and_single_user_message");
					} else {
						this.limitDisplay = i18n.core(
								"license_allows_unlimited_projects_and_n_users_message", Integer
										.toString(this.numAccounts));
					}
				}
			} else {
				if (hasProjectLimit()) {
					if (this.numProjects == 1) {
						this.limitDisplay = i18n.core("license_allows_single_project_and_unlimited_users_message");
					} else {
						this.limitDisplay = i18n.core(
								"license_allows_n_projects_and_unlimited_users_message", Integer.toString(this.numProjects));
					}
				} else {
					this.limitDisplay = i18n.core(
							"license_allows_unlimited_projects_and_users_message");
				}
			}
		}

		return this.limitDisplay;
	}

	/**
	 * Any state but OK, expired included, gets the need-license text; otherwise the summary, plus
	 * the expiry date when there is one.
	 */
	public String getInfoDisplay(String lineSep) {
		if (!isOK()) {
			return i18n.core("need_valid_license_message")
					+ lineSep
					+ i18n.core("how_to_get_traction_license_message");
		} else {
			StringBuilder ret = new StringBuilder(getLicenseSummary(lineSep));
			if (hasExpiration()) {
				ret.append(lineSep);
				ret.append(i18n.core("license_expiration_evaluation_message", getExpireDisplay()));
			}
			return ret.toString();
		}

	}

	public final String getLicenseSummary(String lineSep) {
		return i18n.core("licensed_to_licensee_message", getLicenseeDisplay()) + lineSep
				+ i18n.core("license_id_message")
				+ getLicenseID();
	}

	public String getAllowSecureDisplay() {
		return switch (this.allowSecure) {
		case 1 -> i18n.core("ssetup_network_tls_encryption_choice");
		case 3, 4 -> i18n.core("ssetup_license_tsl_encryption_with_client_authentication");
		default -> i18n.core("ssetup_network_no_encryption_choice");
		};
	}

	/**
	 * Strict comparison, so a license whose expiry equals the current millisecond already fails.
	 */
	public final boolean verifyDate() {
		return !hasExpiration() || new Date(System.currentTimeMillis()).getTime() < this.expiration.getTime();
	}

	/**
	 * Inclusive limit: with 5 accounts, 5 users pass and 6 fail; -1 lets any count pass.
	 */
	public final boolean allowUserCount(int numusers) {
		return !hasAccountLimit() || numusers <= this.numAccounts;
	}

	public final boolean allowProjectCount(int numprojects) {
		return !hasProjectLimit() || numprojects <= this.numProjects;
	}

	/**
	 * A null password always fails, even when no owner password is stored.
	 */
	public final boolean checkOwnerPassword(String pw) {
		if (pw == null) {
			return false;
		} else if (pw.equals(this.ownerPassword)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Must run after the fields are loaded, because getInitMaintenanceStatus reads licenseState,
	 * licenseType and maintenance.
	 */
	private void setLicenseState(String problem, int state) {
		this.problem = problem;
		this.licenseState = state;
		this.maintenanceStatus = getInitMaintenanceStatus();
	}

	public final String getProblemDescription() {
		return this.problem;
	}

	/**
	 * Short state word; LICENSE_OK falls to the default branch and reads ok.
	 */
	public final String licenseStateMnemonic() {
		return switch (licenseState) {
		case LICENSE_MISSING -> "unlicensed";
		case LICENSE_BOGUS -> "error";
		case LICENSE_EXPIRED -> "expired";
		default -> "ok";
		};
	}

	public final boolean isOK() {
		return licenseState == LICENSE_OK;
	}

	public final boolean isMissing() {
		return licenseState == LICENSE_MISSING;
	}

	public final boolean isBogus() {
		return licenseState == LICENSE_BOGUS;
	}

	public final boolean isExpired() {
		return licenseState == LICENSE_EXPIRED;
	}

	/**
	 * Sizes the buffer from available() and reads once; a short read is only logged and the
	 * full-size array is still returned.
	 */
	public final byte[] loadBytes() throws IOException {
		File file = new File(filename);

		try (InputStream licenseInput = JavaFileUtil.getBufferedInputStream(file)) {
			int size = licenseInput.available();
			byte[] b = new byte[size];
			int actuallyRead = licenseInput.read(b);
			if (size != actuallyRead) {
				Debug.logWarning("Read " + actuallyRead + "B from " + file + ", was expecting " + size);
			}
			licenseInput.close();
			return b;
		}
	}

	/**
	 * Crypt.verify fills b[0] with the inner payload when verification succeeds; only then are the
	 * properties parsed and the date checked, and a failed check marks the license BOGUS without
	 * reading any fields.
	 */
	private void loadFromBytes(byte[] bytes) throws IOException {
		// One-slot array used as an output parameter for the verified payload.
		byte[][] b = new byte[1][];
		String licstring = Crypt.getLicenseEncryptionSeed();
		if (Crypt.verify(licstring, b, bytes)) {
			Properties p = readProps(b[0]);
			readAllData(PropertiesGetPutProperty.createInstance(p));

			// Expiry is checked after readAllData so that the loaded expiration date is the one
			// compared.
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
	 * English fallback when i18n is not ready, like the other message helpers.
	 */
	private final String getLicenseExpiredMessage() {
		if (i18n.isReady()) {
			return i18n.core("license_expiration_date_message", getExpireDisplay());
		} else {
			return MessageFormat.format("This copy of TeamPage expired on {0}.", getExpireDisplay());
		}
	}

	private final String getLicenseDecryptionFailedMessage() {
		if (i18n.isReady()) {
			return i18n.core("failed_to_decrypt_license_file_message");
		} else {
			// English fallback for when i18n is not ready.
			return "Failed to decrypt the license file.";
		}
	}

	/**
	 * Reads the 17 contact and address fields, the same set that writeEditable saves and
	 * updateEditable copies.
	 */
	public void readEditable(GetProperty props) {
		this.company = SimpleProperties.loadString(props, COMPANY);
		this.street1 = SimpleProperties.loadString(props, STREET1);
		this.street2 = SimpleProperties.loadString(props, STREET2);
		this.street3 = SimpleProperties.loadString(props, STREET3);
		this.city = SimpleProperties.loadString(props, CITY);
		this.state = SimpleProperties.loadString(props, STATE);
		this.zip = SimpleProperties.loadString(props, ZIP);
		this.country = SimpleProperties.loadString(props, COUNTRY);
		// When the form country is the other-country marker, the free-text country property
		// replaces it.
		if (OTHER_COUNTRY_INICATOR.equals(this.country)) {
			this.country = SimpleProperties.loadString(props, OTHER_COUNTRY);
		}
		this.addrtype = SimpleProperties.loadString(props, ADDRTYPE);
		this.title = SimpleProperties.loadString(props, TITLE);
		this.firstname = SimpleProperties.loadString(props, FIRSTNAME);
		this.middleinit = SimpleProperties.loadString(props, MIDDLEINIT);
		this.lastname = SimpleProperties.loadString(props, LASTNAME);
		this.jobtitle = SimpleProperties.loadString(props, JOBTITLE);
		this.email = SimpleProperties.loadString(props, EMAIL);
		this.phone = SimpleProperties.loadString(props, PHONE);
		this.fax = SimpleProperties.loadString(props, FAX);

	}

	/**
	 * Loads every licensed field and ends with readEditable for the contact fields; it does not
	 * set the state, so the caller does that afterwards.
	 */
	public void readAllData(GetProperty props) {
		this.ownerMasterKey = SimpleProperties.loadString(props, OWNER_MASTER_KEY);
		// Owner keys are copied into an immutable list, so callers of getOwnerKeys cannot change
		// them.
		this.ownerKeys = ImmutableList.copyOf(SimpleProperties.loadList(props, OWNER_KEYS));
		this.ownerPassword = SimpleProperties.loadString(props, OWNER_PASSWORD);
		this.licenseID = SimpleProperties.loadString(props, LICENSEID);
		this.licenseType = Type.fromCode(SimpleProperties.loadInt(props, LICENSETYPE));
		this.expirationStr = SimpleProperties.loadString(props, EXPIRATION);
		this.createdStr = SimpleProperties.loadString(props, CREATED);
		this.maintenanceStr = SimpleProperties.loadString(props, MAINTENANCE);
		this.expiration = SimpleProperties.loadUrlDate(props, EXPIRATION, TimeZone.getDefault());
		this.created = SimpleProperties.loadUrlDate(props, CREATED, TimeZone.getDefault());
		this.maintenance = SimpleProperties.loadUrlDate(props, MAINTENANCE, TimeZone.getDefault());
		// Absent counts default to -1, meaning unlimited.
		this.numAccounts = SimpleProperties.loadInt(props, NUMACCOUNTS, NO_ACCOUNT_LIMIT);
		this.numProjects = SimpleProperties.loadInt(props, NUMPROJECTS, NO_PROJECT_LIMIT);
		this.allowVisitor = SimpleProperties.loadBoolean(props, ALLOWVISITOR);
		this.allowOutlook = SimpleProperties.loadBoolean(props, ALLOWOUTLOOK, true);
		this.allowPalm = SimpleProperties.loadBoolean(props, ALLOWPALM, true);
		this.allowFeeds = SimpleProperties.loadBoolean(props, ALLOWFEEDS, false);
		this.allowFast = SimpleProperties.loadBoolean(props, ALLOWFAST, false);
		this.allowAttivio = SimpleProperties.loadBoolean(props, ALLOWATTIVIO, false);
		this.allowOracle = SimpleProperties.loadBoolean(props, ALLOWORACLE, false);
		this.allowRac = SimpleProperties.loadBoolean(props, ALLOWRAC, false);
		this.allowSEW = SimpleProperties.loadBoolean(props, ALLOWSEW, false);
		this.allowAttivioPlus = SimpleProperties.loadBoolean(props, ALLOWATTIVIOPLUS, false);
		this.attivioPlusDocLimit = SimpleProperties.loadLong(props, ATTIVIOPLUSDOCLIMIT, 0);

		this.allowSecure = SimpleProperties.loadInt(props, ALLOWSECURE, 0);
		this.isFree5 = SimpleProperties.loadBoolean(props, ISFREE5, false);
        this.isAttivioOem = SimpleProperties.loadBoolean( props, ISATTIVIOOEM, false);
		this.uid = SimpleProperties.loadInt(props, UID, -1);
		// Component names go into an immutable set, so duplicates in the stored list collapse to
		// one entry.
		this.otherComponents = ImmutableSet.copyOf(SimpleProperties.loadList(props, OTHER_COMPONENTS));

		// transition support for licenses from old code
		if (this.allowSecure == 3) {
			this.allowSecure = 4;
		}
		// Contact fields are read last, after the license terms.
		readEditable(props);
	}

	/**
	 * Compares only the state codes, so two different licenses that are both OK count as the same
	 * state; null never matches.
	 */
	public final boolean isInSameState(CLicenseInfo otherLicense) {
		if (otherLicense == null) {
			return false;
		} else if (this.licenseState == otherLicense.licenseState) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Equality covers the stored license and contact fields, with dates compared as their raw
	 * strings; filename, licenseState, problem, daysLeft and the display caches are ignored.
	 */
	@Override
	public final boolean equals(Object other) {
		if (!(other instanceof CLicenseInfo)) {
			return false;
		} else {
			CLicenseInfo otherLicense = (CLicenseInfo)other;
			if (Objects.equals(this.company, otherLicense.company)
					&& Objects.equals(this.street1, otherLicense.street1)
					&& Objects.equals(this.street2, otherLicense.street2)
					&& Objects.equals(this.street3, otherLicense.street3)
					&& Objects.equals(this.city, otherLicense.city)
					&& Objects.equals(this.state, otherLicense.state)
					&& Objects.equals(this.zip, otherLicense.zip)
					&& Objects.equals(this.country, otherLicense.country)
					&& Objects.equals(this.addrtype, otherLicense.addrtype)
					&& Objects.equals(this.title, otherLicense.title)
					&& Objects.equals(this.firstname, otherLicense.firstname)
					&& Objects.equals(this.middleinit, otherLicense.middleinit)
					&& Objects.equals(this.lastname, otherLicense.lastname)
					&& Objects.equals(this.jobtitle, otherLicense.jobtitle)
					&& Objects.equals(this.email, otherLicense.email)
					&& Objects.equals(this.phone, otherLicense.phone)
					&& Objects.equals(this.fax, otherLicense.fax)
					&& Objects.equals(this.ownerMasterKey, otherLicense.ownerMasterKey)
					&& Objects.equals(this.ownerKeys, otherLicense.ownerKeys)
					&& Objects.equals(this.ownerPassword, otherLicense.ownerPassword)
					&& Objects.equals(this.licenseID, otherLicense.licenseID)
					&& Objects.equals(this.licenseType, otherLicense.licenseType)
					&& Objects.equals(this.expirationStr, otherLicense.expirationStr)
					&& Objects.equals(this.createdStr, otherLicense.createdStr)
					&& Objects.equals(this.maintenanceStr, otherLicense.maintenanceStr)
					&& (this.numAccounts == otherLicense.numAccounts)
					&& (this.numProjects == otherLicense.numProjects)
					&& (this.allowVisitor == otherLicense.allowVisitor)
					&& (this.allowOutlook == otherLicense.allowOutlook)
					&& (this.allowPalm == otherLicense.allowPalm)
					&& (this.allowFeeds == otherLicense.allowFeeds)
					&& (this.allowFast == otherLicense.allowFast)
					&& (this.allowAttivio == otherLicense.allowAttivio)
					&& (this.allowOracle == otherLicense.allowOracle)
					&& (this.allowRac == otherLicense.allowRac)
					&& (this.allowSEW == otherLicense.allowSEW)
					&& (this.allowAttivioPlus == otherLicense.allowAttivioPlus)
					&& (this.attivioPlusDocLimit == otherLicense.attivioPlusDocLimit)
					&& (this.allowSecure == otherLicense.allowSecure)
					&& (this.isFree5 == otherLicense.isFree5)
                    && (this.isAttivioOem == otherLicense.isAttivioOem)
					&& (this.uid == otherLicense.uid)
					&& Objects.equals(this.otherComponents, otherLicense.otherComponents)) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public final int hashCode() {

		return Objects.hash(
				this.company, this.street1, this.street2, this.street3, this.city, this.state, this.zip, this.country,
				this.addrtype, this.title, this.firstname, this.middleinit, this.lastname, this.jobtitle, this.email,
				this.phone, this.fax,
				this.ownerMasterKey, this.ownerKeys, this.ownerPassword, this.licenseID, this.licenseType,
				this.expiration, this.maintenance, this.allowVisitor,
				this.allowOracle, this.allowPalm,
				this.allowFeeds, this.allowFast, this.allowAttivio, this.allowOracle,
				this.allowRac, this.allowSEW, this.allowAttivioPlus, this.attivioPlusDocLimit,
				this.allowSecure, this.isFree5,
                this.isAttivioOem, this.uid,
				this.otherComponents);
	}

	/**
	 * Writes the same 17 contact fields that readEditable reads, under the same keys.
	 */
	public void writeEditable(PutProperty w) {
		SimpleProperties.saveString(w, COMPANY, this.company);
		SimpleProperties.saveString(w, STREET1, this.street1);
		SimpleProperties.saveString(w, STREET2, this.street2);
		SimpleProperties.saveString(w, STREET3, this.street3);
		SimpleProperties.saveString(w, CITY, this.city);
		SimpleProperties.saveString(w, STATE, this.state);
		SimpleProperties.saveString(w, ZIP, this.zip);
		SimpleProperties.saveString(w, COUNTRY, this.country);
		SimpleProperties.saveString(w, ADDRTYPE, this.addrtype);
		SimpleProperties.saveString(w, TITLE, this.title);
		SimpleProperties.saveString(w, FIRSTNAME, this.firstname);
		SimpleProperties.saveString(w, MIDDLEINIT, this.middleinit);
		SimpleProperties.saveString(w, LASTNAME, this.lastname);
		SimpleProperties.saveString(w, JOBTITLE, this.jobtitle);
		SimpleProperties.saveString(w, EMAIL, this.email);
		SimpleProperties.saveString(w, PHONE, this.phone);
		SimpleProperties.saveString(w, FAX, this.fax);
	}

	/**
	 * Writes every licensed field and then the contact fields; the type goes out as its ordinal,
	 * which is why Type constants may only be appended.
	 */
	public void writeAllData(PutProperty store) {
		SimpleProperties.saveString(store, OWNER_MASTER_KEY, this.ownerMasterKey);
		SimpleProperties.saveList(store, OWNER_KEYS, this.ownerKeys, 1);
		SimpleProperties.saveString(store, OWNER_PASSWORD, this.ownerPassword);
		SimpleProperties.saveString(store, LICENSEID, this.licenseID);
		SimpleProperties.saveInt(store, LICENSETYPE, licenseType.ordinal());
		SimpleProperties.saveUrlDate(store, EXPIRATION, this.expiration, TimeZone.getDefault());
		SimpleProperties.saveUrlDate(store, CREATED, this.created, TimeZone.getDefault());
		SimpleProperties.saveUrlDate(store, MAINTENANCE, this.maintenance, TimeZone.getDefault());
		SimpleProperties.saveInt(store, NUMACCOUNTS, this.numAccounts, NO_ACCOUNT_LIMIT);
		SimpleProperties.saveInt(store, NUMPROJECTS, this.numProjects, NO_PROJECT_LIMIT);
		SimpleProperties.saveBoolean(store, ALLOWVISITOR, this.allowVisitor);
		SimpleProperties.saveBoolean(store, ALLOWOUTLOOK, this.allowOutlook);
		SimpleProperties.saveBoolean(store, ALLOWPALM, this.allowPalm);
		SimpleProperties.saveBoolean(store, ALLOWFEEDS, this.allowFeeds);
		SimpleProperties.saveBoolean(store, ALLOWFAST, this.allowFast);
		SimpleProperties.saveBoolean(store, ALLOWATTIVIO, this.allowAttivio);
		SimpleProperties.saveBoolean(store, ALLOWORACLE, this.allowOracle);
		SimpleProperties.saveBoolean(store, ALLOWRAC, this.allowRac);
		SimpleProperties.saveBoolean(store, ALLOWSEW, this.allowSEW);
		SimpleProperties.saveBoolean(store, ALLOWATTIVIOPLUS, this.allowAttivioPlus);
		SimpleProperties.saveLong(store, ATTIVIOPLUSDOCLIMIT, this.attivioPlusDocLimit);
		SimpleProperties.saveInt(store, ALLOWSECURE, this.allowSecure);
		SimpleProperties.saveBoolean(store, ISFREE5, this.isFree5);
        SimpleProperties.saveBoolean( store, ISATTIVIOOEM, this.isAttivioOem);
		SimpleProperties.saveInt(store, UID, this.uid);
		// Components are saved as one property rather than one per entry, and readAllData reads
		// them back with loadList.
		SimpleProperties.saveListSingleProperty(store, OTHER_COMPONENTS, this.otherComponents, true, false);

		writeEditable(store);
	}

	/**
	 * Copies only the 17 contact fields from o; license terms, owner data and state stay
	 * unchanged.
	 */
	public void updateEditable(CLicenseInfo o) {
		this.company = o.company;
		this.street1 = o.street1;
		this.street2 = o.street2;
		this.street3 = o.street3;
		this.city = o.city;
		this.state = o.state;
		this.zip = o.zip;
		this.country = o.country;
		this.addrtype = o.addrtype;
		this.title = o.title;
		this.firstname = o.firstname;
		this.middleinit = o.middleinit;
		this.lastname = o.lastname;
		this.jobtitle = o.jobtitle;
		this.email = o.email;
		this.phone = o.phone;
		this.fax = o.fax;
	}

	public void formatMinimalForFeedback(StringBuilder sb) {
		formatMinimalForFeedback(sb, "\n");
	}

	/**
	 * Writes just the section heading and the license id, each followed by sep; a null id prints
	 * as empty.
	 */
	public void formatMinimalForFeedback(StringBuilder sb, String sep) {
		formatFeedbackSectionTitle(sb, "License Information");
		sb.append(sep);

		sb.append("            ").append("License ID: ").append(StringUtils.defaultString(getLicenseID()));
		sb.append(sep);
	}

	public void formatForFeedback(StringBuilder sb) {
		formatForFeedback(sb, "\n");
	}

	/**
	 * Builds a plain-text report in three sections; the leading spaces right-align each label so
	 * the values start in the same column, and null values print as empty through defaultString.
	 */
	public void formatForFeedback(StringBuilder sb, String sep) {
		
        // The OEM marker is appended before the heading with no separator after it.
        if ( isAttivioOem ) {
			sb.append("Attivio OEM");
        }			
	
		formatFeedbackSectionTitle(sb, "License Information");
		sb.append(sep);

		sb.append("            ").append("License ID: ").append(StringUtils.defaultString(getLicenseID()));
		sb.append(sep);

		sb.append("            ").append("Expiration: ").append(StringUtils.defaultString(getExpireDisplay()));
		sb.append(sep);

		sb.append("           ")
				.append("Maintenance: ")
				.append(StringUtils.defaultString(getMaintenanceDisplay()));
		sb.append(sep);

		sb.append("    ")
				.append("Evaluation License: ")
				.append(getLicenseType() == Type.EVALUATION ? "yes" : "no");
		sb.append(sep);

		sb.append("    ")
				.append("Number of Accounts: ")
				.append((hasAccountLimit() ? String.valueOf(getNumAccounts()) : "unlimited"));
		sb.append(sep);

		sb.append("    ")
				.append("Number of Projects: ")
				.append((hasProjectLimit() ? String.valueOf(getNumProjects()) : "unlimited"));
		sb.append(sep);

		sb.append("        ").append("Allow Visitors: ").append(allowVisitor() ? "yes" : "no");
		sb.append(sep);

		sb.append("    ").append("Feed Input Support: ").append(allowFeeds() ? "yes" : "no");
		sb.append(sep);

		sb.append("   ").append("FAST Search Support: ").append(allowFast() ? "yes" : "no");
		sb.append(sep);

		sb.append("Attivio Search Support: ").append(allowAttivio() ? "yes" : "no");
		sb.append(sep);

		sb.append("    ").append("Oracle/RDB Support: ").append(allowOracle() ? "yes" : "no");
		sb.append(sep);

		sb.append("           ").append("RAC Support: ").append(allowRac() ? "yes" : "no");
		sb.append(sep);

		sb.append("      ").append("Security Support: ").append(getAllowSecureDisplay());
		sb.append(sep);

		sb.append("        ").append("Owner Password: ").append(allowOwner() ? "yes" : "no");
		sb.append(sep);

		sb.append(sep);

		sb.append("  ").append("Attivio Plus Support: ").append(allowAttivioPlus() ? "yes" : "no");
		sb.append(sep);

		sb.append("           ").append("SEW Support: ").append(allowSEW() ? "yes" : "no");
		sb.append(sep);

		sb.append("Attivio Plus Doc Limit: ").append(attivioPlusDocLimit());
		sb.append(sep);

		sb.append("      ").append("Other Components: ").append(NativeTypeConversion.listToString(otherComponents, true));
		sb.append(sep);

		sb.append(sep);

		formatFeedbackSectionTitle(sb, "Company Information");
		sb.append(sep);

		sb.append("   ").append("Company/Institution: ").append(StringUtils.defaultString(getCompany()));
		sb.append(sep);

		// Extra street lines are joined with sep plus padding so they line up under the first
		// street line.
		sb.append("        ")
				.append("Street Address: ")
				.append(StringUtils.defaultString(getStreets(sep + "                        ")));
		sb.append(sep);

		sb.append("                        ")
				.append(StringUtils.defaultString(getCity()))
				.append(", ")
				.append(StringUtils.defaultString(getState()))
				.append(" ")
				.append(StringUtils.defaultString(getZip()))
				.append(" ")
				.append(StringUtils.defaultString(getCountry()));
		sb.append(sep);

		sb.append(sep);

		formatFeedbackSectionTitle(sb, "Contact");
		sb.append(sep);

		sb.append("                  ").append("Name: ").append(StringUtils.defaultString(getContact()));
		sb.append(sep);

		sb.append("             ").append("Job title: ").append(StringUtils.defaultString(getJobtitle()));
		sb.append(sep);

		sb.append("         ").append("Email address: ").append(StringUtils.defaultString(getEmail()));
		sb.append(sep);

		sb.append("                 ").append("Phone: ").append(StringUtils.defaultString(getPhone()));
		sb.append(sep);

		sb.append("                   ").append("Fax: ").append(StringUtils.defaultString(getFax()));
		sb.append(sep);

		sb.append(sep);

	}

	//
	//	Implementation of ConfigProvider...
	//
	private final GetProperty asGetProperty =
			new GetProperty() {

				// The advertised names come from basicLicenseInfoPropertyNames.
				@Override
				public final Set<String> getPropertyNames() {
					return basicLicenseInfoPropertyNames();
				}

				// Turns a name into a string value read from the fields at call time; a null name
				// is treated as empty and, like any unknown name, returns null.
				@Override
				public final String getProperty(String propertyName) {
					return switch (StringUtils.defaultString(propertyName)) {
					case LICENSEID -> getLicenseID();
					case "masterownerid" -> getOwnerMasterKey();
					case "otherownerids" -> getAdditionalKeys();
					case "expiration" -> getExpireDisplay();
					case MAINTENANCE -> getMaintenanceDisplay();
					case "eval" -> String.valueOf(getLicenseType() == Type.EVALUATION);
					case LICENSETYPE -> getLicenseType().toString();
					case "displayType" -> getLicenseType().getDisplayName();
					case "accounts_limited" -> String.valueOf(hasAccountLimit());
					case NUMACCOUNTS -> String.valueOf(getNumAccounts());
					case "projects_limited" -> String.valueOf(hasProjectLimit());
					case NUMPROJECTS -> String.valueOf(getNumProjects());
					case "visitor" -> String.valueOf(allowVisitor());
					case "feeds" -> String.valueOf(allowFeeds());
					case "fast" -> String.valueOf(allowFast());
					case "attivio" -> String.valueOf(allowAttivio());
					case "oracle" -> String.valueOf(allowOracle());
					case "rac" -> String.valueOf(allowRac());
					case "sew" -> String.valueOf(allowSEW());
					case "attivioplus" -> String.valueOf(allowAttivioPlus());
					case "attivioplus_doc_limit" -> String.valueOf(attivioPlusDocLimit());
					case "security" -> getAllowSecureDisplay();
					case "ownerpassword" -> String.valueOf(allowOwner());
					case "org_name" -> getCompany();
					case "org_full_address_text" -> getAddressFull("\r\n", false);
					case "org_full_address_html" -> getAddressFull("<br>", true);
					case "org_streetaddress" -> getStreets("<br>");
					case "org_city" -> getCity();
					case "org_state" -> getState();
					case "org_zip" -> getZip();
					case "org_country" -> getCountry();
					case "org_type" -> getAddrType();
					case "contact_name" -> getContact();
					case "contact_title" -> getJobtitle();
					case "contact_email" -> getEmail();
					case "contact_phone" -> getPhone();
					case "contact_fax" -> getFax();
					case "attiviooem" -> String.valueOf(isAttivioOem);
					case "free5" -> String.valueOf(isFree5);
					case OTHER_COMPONENTS -> NativeTypeConversion.listToString(otherComponents, true);
					default -> null;
					};
				}
	};

	/**
	 * Returns the same view object on every call; its values are read live, so it reflects later
	 * changes to this instance.
	 */
	public final GetProperty forConfigProvider() {
		return this.asGetProperty;
	}

	/**
	 * Exact, case-sensitive match against the loaded component names.
	 */
	public final boolean hasOtherLicensedComponent(String componentName) {
		return otherComponents.contains(componentName);
	}

	public final Set<String> getOtherLicensedComponents() {
		return otherComponents;
	}

	/**
	 * Any non-OK state gives NO_LICENSE; an OK community license needs no maintenance; other types
	 * compare the maintenance date with now, so a null date gives REQUIRED_MISSING and a past date
	 * REQUIRED_EXPIRED.
	 */
	private final MaintenanceStatus getInitMaintenanceStatus() {
		if (this.licenseState != LICENSE_OK) {
			return MaintenanceStatus.NO_LICENSE;
		} else {
			return switch (this.licenseType) {
			case COMMUNITY -> MaintenanceStatus.NOT_REQUIRED;
			default -> {
				Date date = this.maintenance;
				if (date == null) {
					yield MaintenanceStatus.REQUIRED_MISSING;
				} else if (date.before(new Date())) {
					yield MaintenanceStatus.REQUIRED_EXPIRED;
				} else {
					yield MaintenanceStatus.REQUIRED_OK;
				}
			}
			};
		}
	}

}
