package tsi.license;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.User_;
import core.traction.journal.file.FileFactory;
import core.traction.util.task.RequestTaskService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbJournalInfo;
import tsi.sdk.props.PropertiesGetPutProperty;

import util.license.Encrypt;
import util.license.guidgen;

/**
 * Helper class for working with licenses and related objects such as users and the profile
 * data, preference data and license-related properties that are associated with those objects.
 *
 * The static methods in this class provide various types of functionality, including:
 * - Posting an updated or new license for a user. See
 *   {@link #postUpdatedLicense(Context, CLicenseInfo, User, User, String)}
 *   and {@link #postNewLicense(Context, User, User, String)}.
 *
 * - Determining whether an existing license matches a user's profile data.
 *   See {@link #licenseMatchesProfile(Context, CLicenseInfo, User)}.
 *
 * - Determining which license in the user's tsi_licenses user preference is the latest one (last in the list).
 *   See {@link #getLatestAttachment(Context, User)} and {@link #getLatestLicense(Context, User)}.
 */
public class LicenseHelper {
	private static final String FS = File.separator;

	/**
	 * Determines the current user. Handles the "forceuser" URL parameter to impersonate other users when
	 * the current user is a server admin. The parameter may be a user name or a numeric user id.
	 * @param context the current operation context
	 * @return the target user
	 */
	public static final User getCurrentUser(Context context) {
		// Impersonation is considered only for server admins. Any other user always gets their own
		// user back.
		User user = context.getUser();
		if(context.getSecurityManager().checkServerAdminQ()) {
			String userOverride = context.getUrl().getParameter("forceuser");
			if(userOverride != null && userOverride.length() > 0) {
				// The value is tried as a user name first and only then as a numeric id. If
				// neither resolves to a valid user, the admin silently stays as themselves.
				User newuser = context.getSdkFactory().createUser(userOverride);
				if(newuser != null && newuser.isValid()) {
					// impersonating this user
					user = newuser;
				} else {
					// try as integer
					int userid = NativeTypeConversion.string2int(userOverride, -1);
					if(userid != -1) {
						newuser = context.getSdkFactory().createUser(userid);
						if(newuser != null && newuser.isValid()) {
							user = newuser;
						}
					}
				}
			}
		}
		return user;
	}
	
	/**
	 * Runs the Buy entry post inside the task thread and carries the result back to the caller.
	 * Both result fields are volatile because they are written by the task thread and read by the
	 * caller afterwards. fqid stays -1 if no entry id came back.
	 */
	private static final class ResumePostData implements RequestTask {
		private final CLicenseInfo lic;
		private final String licenseDescription;
		private volatile long fqid = -1;
		private volatile String errorMessage;
		private ResumePostData(CLicenseInfo lic, String licenseDescription) {
			this.lic = lic;
			this.licenseDescription = licenseDescription;
		}

		@Override
		public final void execute(Context context) {
			TractionId result = createBuyEntryForLicense(context, this);
			if(result != null) {
				fqid = result.getFqid();
			}
		}

		@Override
		public final void onError(Exception e) {
			// Only the first failure message is kept, so a later error cannot overwrite the
			// original cause that getNewId reports.
			if(errorMessage == null) {
				errorMessage = e.getMessage();
			}
			Debug.logError(e, "Failed to post new Buy record for the license " + lic);
		}

		@Override
		public final String getId() {
			return "resumelicensepost";
		}

		/**
		 * A recorded error always wins over fqid. If there was no error and no id, the lookup is
		 * made with -1.
		 */
		public final TractionId getNewId() throws SubmitException {
			if(errorMessage != null) {
				throw new SubmitException(errorMessage + " (See log file for additional details.)");
			}
			return Engine.atoms.getEntryId(fqid);
		}
	}

	private static final void copyStandardData(CLicenseInfo fromLicense, Properties toLicenseData) throws IOException {
		fromLicense.writeAllData(PropertiesGetPutProperty.createInstance(toLicenseData));
	}

	/**
	 * Sets all the "standard" values for a new license.
	 * 
	 * @param licenseData the object to store the license properties
	 */
	private static final void addStandardData(Properties licenseData) {
		// Properties values must be strings, so counts and flags are stored as text. Ids, keys and
		// passwords are freshly generated on each call.
		licenseData.put("accounts", "5");
		licenseData.put("projects", "5");
		licenseData.put("allowoutlook", "true");
		licenseData.put("allowpalm", "true");
		licenseData.put("allowsecure", "0");
		licenseData.put("allowvisitor", "true");
		licenseData.put("id", guidgen.generateLicenseId());
		licenseData.put("masterkey", guidgen.generateOwnerKey());
		licenseData.put("ownerpassword", guidgen.generateOwnerPassword());
		licenseData.put("type", "0");
		licenseData.put("isfree5", "true");
	}

	private static final void addProfileData(Context context, User forUser, Properties licenseData) throws AuthenticationException {
		// read the user's profile data from the user settings
		UserSettingsChange changes = context.getSdkFactory().createUserSettingsChange(context, forUser);

		PropStore userProps = changes.getPropStore();
		copy(userProps, "profile_org_name", licenseData, "company");
		copy(userProps, "profile_org_type", licenseData, "addrtype");
		String addrRaw = SimpleProperties.loadString(userProps, "profile_org_address", null);
		String[] addr = breakApartStreetAddress(addrRaw);
		if(addr[0] != null) {
			licenseData.put("street1", addr[0]);
		}
		if(addr[1] != null) {
			licenseData.put("street2", addr[1]);
		}
		if(addr[2] != null) {
			licenseData.put("street3", addr[2]);
		}
		copy(userProps, "profile_org_city", licenseData, "city");
		copy(userProps, "profile_org_state", licenseData, "state");
		copy(userProps, "profile_org_postalcode", licenseData, "zip");
		copy(userProps, "profile_org_country", licenseData, "country");
		copy(userProps, "profile_salutation", licenseData, "title");
		copy(userProps, "profile_firstname", licenseData, "firstname");
		copy(userProps, "profile_middleinitial", licenseData, "middleinit");
		copy(userProps, "profile_lastname", licenseData, "lastname");
		copy(userProps, "profile_jobtitle", licenseData, "jobtitle");
		String prefEmail = forUser.getPreferredEmail(context);
		if(prefEmail != null) {
			licenseData.put("email", prefEmail);
		}
		copy(userProps, "profile_phone", licenseData, "phone");
		copy(userProps, "profile_fax", licenseData, "fax");
	}

	/**
	 * Posts the data of the given license, updated with the user's profile data, as a new Buy entry
	 * and appends that entry to the user's tsi_licenses user property.
	 */
	public static final TractionId postUpdatedLicense(Context context, CLicenseInfo currentLicense,
												  User asUser, User forUser, String licenseDescription) throws IOException, SubmitException, AuthenticationException {

		Properties props = new Properties();
		// The existing license data is copied first, so the profile values written next override
		// matching keys.
		copyStandardData(currentLicense, props);
		addProfileData(context, forUser, props);

		return postNewLicenseData(context, asUser, forUser, props, licenseDescription);
	}

	/**
	 * Posts a "standard" license, filled with the user's profile data, as a new Buy entry
	 * and appends that entry to the user's tsi_licenses user property.
	 */
	public static final TractionId postNewLicense(Context context, User asUser, User forUser, String licenseDescription) throws IOException, SubmitException, AuthenticationException {
		Properties props = new Properties();
		addStandardData(props);
		addProfileData(context, forUser, props);
		return postNewLicenseData(context, asUser, forUser, props, licenseDescription);
	}

	/**
	 * Posts the provided new license into the Buy space and updates the latest license details to point at
	 * the newly added entry.
	 * Note: this does not retrieve the old license to see whether there is any difference to the actual
	 * contents (ignoring differences in identifiers used). This means that if this method is called
	 * with the same data (ignoring internal identifiers), it will still post a new entry and update
	 * the user preference to point at the new entry.
	 * @param context the context to operate in
	 * @param asUser the user to post the Buy entry as
	 * @param forUser the user (profile) to update with the pointer to the license file
	 * @param licenseData the data for the license to supply
	 * @param licenseDescription the description placed in the content of the Buy entry
	 * @return the TractionId pointing at the newly generated Buy space license entry
	 */
	public static final TractionId postNewLicenseData(Context context, User asUser, User forUser,
													  Properties licenseData, String licenseDescription) throws IOException, SubmitException, AuthenticationException {
		// The settings change is opened before posting, and its PropStore is the one written and
		// committed below.
		UserSettingsChange changes = context.getSdkFactory().createUserSettingsChange(context, forUser);

		PropStore userProps = changes.getPropStore();
		GetProperty dataGetProp = SimpleProperties.asGetPutProperty(licenseData);
		CLicenseInfo lic = CLicenseInfo.readEditableCreate(dataGetProp);
		lic.readAllData(dataGetProp);
		// asUser is checked after the license data has been parsed but before anything is posted.
		// A bad user therefore leaves no Buy entry and no preference change.
		if(!asUser.isValid()) {
			throw new ConfigurationException("The user " + asUser + " was not valid.");
		}
		TractionId id = createBuyEntryForLicense(asUser, lic, licenseDescription);

		// get existing licenses if any
		String tsi_licenses = SimpleProperties.loadString(userProps, "tsi_licenses", null);
		if(tsi_licenses != null && tsi_licenses.length() > 0) {
			tsi_licenses = tsi_licenses + "," + id.getEntry();
		} else {
			tsi_licenses = String.valueOf(id.getEntry());
		}

		SimpleProperties.saveString(userProps, "tsi_licenses", tsi_licenses);
		Debug.logInfo("Set TSI licenses for " + forUser + " to " + tsi_licenses);
		// The preference is committed only after the Buy entry was created. If posting fails, the
		// exception propagates and tsi_licenses is left unchanged.
		userProps.commitChanges(context.getSdkFactory().createAdminRecord());

		return id;
	}

	private static final String[] breakApartStreetAddress(String addrRaw) {
		String addr[] = new String[] { null, null, null };
		if(addrRaw != null) {
			// The alternation tries "\r" before "\r\n", so a CRLF ending splits into two pieces
			// with an empty string between them. That is harmless only because getNextNonEmptyPart
			// skips blank parts. For example, "1 Main\r\nSuite 2\n\nFloor 3\nBldg C" gives
			// addr[0]="1 Main", addr[1]="Suite 2" and addr[2]="\nFloor 3\nBldg C".
			String[] components = Pattern.compile("(\\r|\\n|\\r\\n|\\n\\r)").split(addrRaw);
			int next = getNextNonEmptyPart(components, -1);
			// The first two non-blank lines fill street1 and street2. The loop stops early when
			// the lines run out, leaving the rest as null.
			for(int addrPart = 0 ; next != -1 && addrPart <= 1 ; addrPart++, next = getNextNonEmptyPart(components, next)) {
				addr[addrPart] = components[next];
			}
			// Every remaining non-blank line goes into the third slot. Each line is prefixed with
			// "\n", so the result always starts with a newline. licenseMatchesProfile relies on
			// the same split, so both sides stay consistent.
			if(next != -1) {
				// combine the rest of the parts together with \n between them and assign as
				// the third part of the address
				addr[2] = "";
				while(next != -1) {
					addr[2] += "\n" + components[next];
					next = getNextNonEmptyPart(components, next);
				}
			}
		}
		return addr;
	}

	/**
	 * Determines whether a user's profile data matches a license for that user.
	 * @param context the operation context
	 * @param license the license to check (if null, then this method will always return false)
	 * @param user the user to check
	 * @return true if the user's profile data matches the license object's data, false otherwise
	 */
	public static final boolean licenseMatchesProfile(Context context, CLicenseInfo license, User user) {
		if(license == null) {
			return false;
		}

		// The profile is read from the user preferences here, while addProfileData reads the
		// settings PropStore. The field pairs compared here must match the ones copied there, or a
		// freshly posted license will not match.
		Map<String, Object> licProps = license.asMap();
		GetProperty userProps = user.getUserPreferences(context).getProperties();

		if(!matchesString(userProps, "profile_org_name", licProps, "company")) {
			return false;
		}
		if(!matchesString(userProps, "profile_org_type", licProps, "addrtype")) {
			return false;
		}
		if(!matchesString(userProps, "profile_org_city", licProps, "city")) {
			return false;
		}
		if(!matchesString(userProps, "profile_org_state", licProps, "state")) {
			return false;
		}
		if(!matchesString(userProps, "profile_org_postalcode", licProps, "zip")) {
			return false;
		}
		if(!matchesString(userProps, "profile_org_country", licProps, "country")) {
			return false;
		}
		if(!matchesString(userProps, "profile_salutation", licProps, "title")) {
			return false;
		}
		if(!matchesString(userProps, "profile_firstname", licProps, "firstname")) {
			return false;
		}
		if(!matchesString(userProps, "profile_middleinitial", licProps, "middleinit")) {
			return false;
		}
		if(!matchesString(userProps, "profile_lastname", licProps, "lastname")) {
			return false;
		}
		if(!matchesString(userProps, "profile_jobtitle", licProps, "jobtitle")) {
			return false;
		}
		if(!matchesString(userProps, "profile_phone", licProps, "phone")) {
			return false;
		}
		if(!matchesString(userProps, "profile_fax", licProps, "fax")) {
			return false;
		}
		// Email and the three street lines are compared with null-safe equality. A missing profile
		// value therefore matches only a missing license value.
		String prefEmail = user.getPreferredEmail(context);
		String addrRaw = SimpleProperties.loadString(userProps, "profile_org_address", null);
		String[] addr = breakApartStreetAddress(addrRaw);
		return Objects.equals(prefEmail, licProps.get("email"))
			   && Objects.equals(addr[0], licProps.get("street1"))
			   && Objects.equals(addr[1], licProps.get("street2"))
			   && Objects.equals(addr[2], licProps.get("street3"));
	}

	/**
	 * Absent source values are skipped rather than cleared. In postUpdatedLicense, this means a
	 * copied license value survives wherever the profile has no value.
	 */
	private static final void copy(GetProperty get, String from, Properties props, String to) {
		String value = get.getProperty(from);
		if(value != null) {
			props.setProperty(to, value);
		}
	}

	/**
	 * Determines whether string properties from two different property sources match. The value from
	 * props is converted to a string; a null value only matches a null value.
	 * @param get the first property source
	 * @param key1 the key to look up within the first property source
	 * @param props the second property source
	 * @param key2 the key to look up within the second property source
	 * @return true if both property sources contain the same string value retrieved from the respective
	 *         property,key pairs.
	 */
	public static final boolean matchesString(GetProperty get, String key1, Map<String, Object> props, String key2) {
		// A null in the first source equals only a null, or an absent key, in the map. Non-string
		// map values are compared through toString.
		if(Objects.equals(get.getProperty(key1), Objects.toString(props.get(key2), null))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the index of the first element after lastindex that is not blank after trimming, or
	 * -1 if there is none. Pass -1 to start at index 0. The element found is not trimmed here.
	 */
	public static final int getNextNonEmptyPart(String[] components, int lastindex) {
		int next = -1;
		for(int i = lastindex + 1 ; i < components.length && next == -1 ; i++) {
			if(!"".equals(components[i].trim())) {
				next = i;
			}
		}
		return next;
	}

	/**
	 * Retrieves the most recently added and available license for the specified user.
	 * @param context the operation context
	 * @param user the user to retrieve the license data for
	 * @return the CLicenseInfo read from the license file, if available, or null otherwise
	 */
	public static final CLicenseInfo getLatestLicense(Context context, User user) {
		byte[] bytes = getLatestData(context, user);
		return getLicenseFromData(bytes);
	}

	/**
	 * Reads the license data from an array of bytes.
	 * @param bytes the byte[] with the license data - will be checked for null
	 * @return the CLicenseInfo, if available, or null otherwise
	 */
	public static final CLicenseInfo getLicenseFromData(byte bytes[]) {
		if(bytes == null) {
			return null;
		}
		try {
			// Parse failures are logged and return null, just like missing data.
			return CLicenseInfo.loadFromBytesCreate(bytes);
		} catch(IOException e) {
			Debug.logError(e, "Failed to read license data");
		}
		return null;
	}

	/**
	 * Returns the binary data contents of the user's most recent and available license file.
	 * @param context the operation context
	 * @param user the user to retrieve the license data for
	 * @return the binary contents of the file
	 */
	public static final byte[] getLatestData(Context context, User user) {
		// Returns null when the user has no usable tsi_licenses entry or the file cannot be read.
		return getLatestData(context, getLatestAttachment(context, user));
	}

	/**
	 * Returns the binary data contents of the license file indicated by the specified attachment id.
	 * @param context the operation context
	 * @param attachmentId the id of the license file to retrieve
	 */
	public static final byte[] getLatestData(Context context, TractionId attachmentId) {
		// A read failure is logged and null is returned, so callers cannot tell a missing file
		// from a corrupt one.
		File file = getAttachmentFile(context, attachmentId);
		if(file != null) {
			try(InputStream in = FileUtil.getBufferedInputStream(file)) {
				return FileUtil.readContentBytes(in);
			} catch(IOException e) {
				Debug.logError(e, "Failed to read license file " + file);
			}
		}
		return null;
	}
	
	/**
	 * Creates the TractionId for the license attachment of the specified project and entry number.
	 * Note: this will NOT attempt to look up any existing data - it just creates a new TractionId
	 * with the specified project and entry number.
	 * @param context the context to use to build this new object (provides access to the SDKFactory)
	 * @param proj the Project value
	 * @param entry the entry number of the record
	 * @return the newly assembled TractionId object
	 */
	public static final TractionId getAttachmentId(Context context, Project proj, int entry) {
		return context.getSdkFactory().createTractionId(proj, entry, 1, 2);
	}

	/**
	 * Returns the most recently added attachment, if any, for the specified user's
	 * license file.
	 * @param context the operation context
	 * @param user the user to check
	 * @return the TractionId for the file, or null if there is no such file
	 */
	public static final TractionId getLatestAttachment(Context context, User user) {
		UserPreferences prefs = user.getUserPreferences(context);
		GetProperty get = prefs.getProperties();

		ArrayList<String> ids = new ArrayList<>();
		SimpleProperties.loadList(get, "tsi_licenses", ids, 1);
		Debug.render.println("Looking up latest license for user ", user.getName(), " (" + user.getId(), "): ids = ", ids);
		if(!ids.isEmpty()) {
			// Takes the last list element as the latest license. The value is an entry number
			// without a project, so the Buy project is assumed. An entry that is not numeric gives
			// -1, and the method then falls through to the warning and returns null.
			String id = ids.get(ids.size() - 1);
			// it's a relative ID, no project specified...
			Project proj = Engine.atoms.getProject(PROJECT_NAME_BUY);
			int entry = NativeTypeConversion.string2int(id.trim(), -1);
			if(entry != -1) {
				return getAttachmentId(context, proj, entry);
			}
		}

		Debug.logWarning("Failed to retrieve license file: could not find an entry spec in tsi_licenses property for user " + user + " - don't know what file to look for.");
		return null;

	}

	/**
	 * Builds the file for the specified attachment id in the journal store; the file may not exist.
	 * @param context the operation context
	 * @param attachId the id for the attachment
	 * @return a File pointed at the file on the journal store, or null if it cannot be determined
	 */
	public static final File getAttachmentFile(Context context, TractionId attachId) {
		if(attachId == null) {
			Debug.logWarning("Failed to retrieve license file: no attachment ID specified to refer to license file.");
			return null;
		}
		JournalInfo<?> ji = ServerAdmin.getJournalInfo();
		if(!(ji instanceof TsiDbJournalInfo)) {
			Debug.logWarning("Failed to retrieve license file: rong type of JournalInfo object? (" + ji.getClass().getName() + ")");
			return null;
		}
		TsiDbJournalInfo tsiDbJi = (TsiDbJournalInfo)ji;

		String fname = "Traction.lic";

		File db = tsiDbJi.getDir();
		String dbLocalPath;

		// The WebDAV layout is the default. It applies when the journal has no properties, or when
		// "attachmentstore" is missing or anything other than exactly "file".
		boolean isWebDAV = true;
		GetProperty p = ji.getJournalDataInterpreter().getPropertiesWithDefaults();
		if(p != null) {
			String attachmentStore = SimpleProperties.loadString(p, "attachmentstore", "webdav");
			if(attachmentStore.equals("file")) {
				isWebDAV = false;
			}
		}

		// For Buy entry 57 the WebDAV path is
		// "webdav/store/content/attachments/buy/57/<id>/Traction.lic_1.0" under the journal
		// directory. The file store uses "attachments/buy/57/<id>/Traction.lic". The project name
		// is lower-cased in both layouts.
		if(isWebDAV) {
			dbLocalPath = "webdav" + FS + "store" + FS + "content" + FS + "attachments";
			dbLocalPath += FS + attachId.getProject().getName().toLowerCase();
			dbLocalPath += FS + attachId.getEntry();
			dbLocalPath += FS + attachId.getId();
			dbLocalPath += FS + fname + "_1.0";
		} else {
			dbLocalPath = "attachments";
			dbLocalPath += FS + attachId.getProject().getName().toLowerCase();
			dbLocalPath += FS + attachId.getEntry();
			dbLocalPath += FS + attachId.getId();
			dbLocalPath += FS + fname;
		}

		// The File is returned even when it does not exist. Callers find out only when the read
		// fails.
		File realLicenseFile = new File(db, dbLocalPath);
		Debug.render.println("Retrieving license file: ", realLicenseFile, "(", realLicenseFile.exists() ? "file exists" : "file does NOT exist", ").");
		return realLicenseFile;
	}

	private static final String getDisplayTypeTagRapidSelectorFormat(CLicenseInfo lic) {
		// Any type other than the three listed, including null-free unknown values, is tagged
		// "+:full".
		switch(lic.getLicenseType()) {
			case EVALUATION:
				return "+:Evaluation";
			case COMMUNITY:
				return "+:Community";
			case REDISTRIBUTION:
				return "+:Redistribution";
			default:
				return "+:full";
		}
	}

	/**
	 * Posts the license as a new Buy entry in a separate thread running as the specified user
	 * and returns the id of the new entry.
	 */
	public static final TractionId createBuyEntryForLicense(User asUser, CLicenseInfo lic, String licenseDescription) throws SubmitException {

		ResumePostData data = new ResumePostData(lic, licenseDescription);
		Debug.usersetup.println("Forking as user ", asUser.getName(), " to post a new license record.");
		// The post is made by a task running as asUser with a read-write form action. Its outcome
		// is collected from the ResumePostData object afterwards.
		RequestTaskService.runInSeparateThreadAsUser(data, (User_)asUser, FormUtil.getReadWriteFormAction(),
													 Collections.singletonMap("initiator", "license-post"));
		return data.getNewId();
	}

	public static TractionId createBuyEntryForLicense(Context context, ResumePostData data) {
		try {
			// Every exception, including runtime ones, is turned into the task's error record, so
			// getNewId can rethrow it as a SubmitException.
			return createBuyEntryForLicense(context, data.lic, data.licenseDescription);
		} catch(Exception e) {
			data.onError(e);
			return null;
		}
	}

	private static final TractionId createBuyEntryForLicense(Context context, CLicenseInfo lic, String licenseDescription) throws SubmitException, AuthenticationException, IOException {
		NewEntry msg = context.getSdkFactory().createNewEntry(getBuyProject(context), context);

		String company = lic.getCompany();
		// An empty or missing company is shown as "Individual" in the title.
		if(company == null || company.length() == 0) {
			company = "Individual";
		}

		// The free-text parts are HTML-entity encoded, while the "+:" tags appended below are
		// added as they are. The address type is quoted because its value may contain spaces.
		String title = FormUtil.getMinimallyEntityEncodedForHtml(company) + " (" + FormUtil.getMinimallyEntityEncodedForHtml(lic.getFirstname()) + " " + FormUtil.getMinimallyEntityEncodedForHtml(lic.getLastname()) + ")";

		String addrtype = lic.getAddrType();
		String[] addrtypeValues = getAddressTypeValues();
		for(int i = 0 ; i < addrtypeValues.length ; i++) {
			if(addrtypeValues[i].equals(addrtype)) {
				addrtype = getAddressTypes()[i];
				break;
			}
		}
		title += " +:\"" + lic.getAddrType() + "\""; // quote this one
		title += " +:";
		if(isCommunicator(lic)) {
			// The product is picked by account and project counts. For example, 2 accounts and 3
			// projects gives Communicator, 15 and 5 gives TeamPage15, and anything else gives
			// TeamPage.
			title += "Communicator";
		} else {
			if(isTeamPage15(lic)) {
				title += "TeamPage15";
			} else {
				title += "TeamPage";
			}
		}
		if(lic.hasExpiration()) {
			title += " +:timebombed";
		} else {
			title += " +:permanent";
		}
		if(lic.allowFast()) {
			title += " +:FAST";
		}
		if(lic.allowAttivio()) {
			title += " +:Attivio";
		}
		if(lic.allowSEW()) {
			title += " +:SEW";
		}
		if(lic.allowAttivioPlus()) {
			title += " +:\"Attivio Plus\"";
		}
		if(lic.allowOracle()) {
			title += " +:Oracle";
		}
		if(lic.allowRac()) {
			title += " +:RAC";
		}
		if(lic.allowFeeds()) {
			title += " +:FeedReader";
		}

		title += " " + getDisplayTypeTagRapidSelectorFormat(lic);

		if(lic.isFree5()) {
			title += " +:Free5 ::buy:todo";
		}
		msg.setTitle(title);

		// The description and a license token are placed in numbered content sections. Content is
		// marked as not text-only so the markup is kept.
		msg.setContent("[[01]]" + licenseDescription + "\n\n[[02]][[/token license @1]]");
		msg.setTextOnly(false);

		// send some temporary license data as an attachment
		FileData metadata = FileData.createFromFileNameAndContentType("Traction.lic", "text/plain");
		TempFile newLicenseFile = Engine.files.createNewTempFile(new FileFactory.SimpleTempFileParameters(null, metadata, false, (User_)context.getUser(), "license", ".lic"));
		// If the temp file cannot be written, it is deleted and the post is aborted before any
		// entry exists.
		if(!writeLicense(lic, newLicenseFile)) {
			newLicenseFile.delete();
			throw new TractionRuntimeException("Unable to write the license temp file!");
		}
		newLicenseFile.save();
		FileData newLicenseFileData = newLicenseFile.getFileData();
		// The license is sent as attachment number 1.
		newLicenseFileData.setNumber(1);
		List<FileData> attachments = new ArrayList<>();
		attachments.add(newLicenseFileData);
		msg.setAttachments(attachments);

		try {
			// A SubmitException after the entry was actually stored is treated as success, and the
			// new record id is returned. Only an unstored entry rethrows.
			return msg.submit();
		} catch(SubmitException e) {
			if(msg.wasSuccessful()) {
				// check to see if the edit was posted -- if so then it is considered a "success"
				Debug.logWarning(Debug.edit, e, "Non-fatal exception creating entry for license in Buy space");
				return msg.getNewRecordId();
			} else {
				// something failed
				throw e;
			}
		} finally {
			if(msg.wasSuccessful()) {
					// successfully added it
					Debug.logInfo("Successfully submitted " + msg + " received via license helper.");
			}
		}
	}

	/**
	 * Returns false and logs the error instead of throwing, so the caller decides what to do with
	 * the temp file.
	 */
	public static final boolean writeLicense(CLicenseInfo lic, TempFile tempFile) {
		try (OutputStream out = tempFile.getOutputStream()) {
			writeLicense(lic, out);
			tempFile.save();
			return true;
		} catch(IOException e) {
			Debug.logError(e, "Failed to write the license file for " + lic + " to " + tempFile);
			return false;
		}
	}

	public static final void writeLicense(CLicenseInfo lic, OutputStream stream) throws IOException {
		Properties p = new Properties();
		lic.writeAllData(SimpleProperties.asPutProperty(p));

		// The properties are serialized and then encrypted straight into the stream. This method
		// closes the stream itself.
		byte b[] = CLicenseInfo.writeProps(p);
		stream.flush();
		Encrypt.encrypt(b, stream);
		stream.flush();
		stream.close();
	}

	/**
	 * An exact count match is required. For example, 2 accounts with 4 projects does not count as
	 * Communicator.
	 */
	private static final boolean isCommunicator(CLicenseInfo lic) {
		return lic.getNumAccounts() == 2 && lic.getNumProjects() == 3;
	}

	private static final boolean isTeamPage15(CLicenseInfo lic) {
		return lic.getNumAccounts() == 15 && lic.getNumProjects() == 5;
	}

	/**
	 * This array is parallel to getAddressTypeValues, and index i of each refers to the same type.
	 * Keep both arrays in the same order and length.
	 */
	public static final String[] getAddressTypes() {
		return new String[] { "Individual", "Business", "Educational Institution", "Government Agency", "Non-profit Organization" };
	}

	public static final String[] getAddressTypeValues() {
		return new String[] { "individual", "business", "educational", "government", "nonprofit" };
	}
	
	public static final Project getBuyProject(Context context) {
		return context.getSdkFactory().createProject(context, PROJECT_NAME_BUY);
	}
	
	private static final String PROJECT_NAME_BUY = "Buy";

	/**
	 * Fetches the contents of an attached file into an array of bytes (raw
	 * binary data).
	 * 
	 * @param file the File object to open
	 * @return the contents of the file or null if the file could not be read
	 *         (such as if it does not exist)
	 */
	public static final byte[] getData(File file) {
		// Any read failure, including a missing file, is logged and returns null.
		try {
			try (InputStream in = FileUtil.getBufferedInputStream(file)) {
				return FileUtil.readContentBytes(in);
			}
		} catch (IOException e) {
			Debug.logError(e, "Failed to read license file data");
		}
		return null;
	}

}
