/*
 * Declares user administration: user events, id and existence lookups, bulk password and digest
 * operations, temporary profiles, data service and atom factory access, counts, and principal
 * checks. Its constants reserve negative ids and names for special users, and it also fixes the
 * two cookie names and a default-user GUID. Nested TemporaryUserProfile describes a profile that
 * can be checked for existence, read, saved and deleted.
 */
package core.traction.journal.admin;

import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.admin.event.UserEventManager;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataService;
import core.traction.sdk.admin.AuthenticationHistoryManager;

import java.io.IOException;
import java.util.Date;
import java.util.Set;
import java.util.regex.Pattern;

public interface UserManager<D, U extends User_> {

	/**
	 * Matches a newline, carriage return, double quote, either parenthesis or either angle
	 * bracket; one such character anywhere in a string is enough for find to succeed.
	 */
	public static final Pattern ILLEGAL_USERNAME_CHARS = Pattern.compile("[\n\r\"()<>]");

	/**
	 * USER_ID_NOT_FOUND and USER_ID_VISITOR are both -1, and USER_NAME_UNKNOWN equals
	 * USER_NAME_VISITOR, so neither an id nor a name alone tells an unknown user from a visitor.
	 */
	public static final int USER_ID_NOT_FOUND = -1;
	public static final int USER_ID_OWNER = -69;
	public static final int USER_ID_VISITOR = -1;
	public static final int USER_ID_SUPER = -126;
	public static final String USER_COOKIE_LEGACY = "TractionID";
	public static final String USER_COOKIE_CURRENT = "TractionID64";
	public static final int USER_ID_CURRENT = -10;
	public static final int USER_ID_PROFILE = -11;
	public static final int USER_ID_UNSPECIFIED = -101;
	public static final int USER_ID_SELF_REGISTRAR = -123;
	public static final int USER_ID_ANY = -2;
	public static final String USER_NAME_OWNER = "Owner";
	public static final String USER_NAME_UNKNOWN = "Visitor";
	public static final String USER_NAME_VISITOR = "Visitor";
	public static final String USER_NAME_SUPER = "(super)";

	public static final int USER_DEFAULT_ID = -200;
	public static final String USER_DEFAULT = "(default)";
	public static final String USER_GUID_DEFAULT = "E93302A8-362E-40B5-8BF5-6985A46B5EF3";

	public static final int USER_ID_INVALID = -102;
	public static final String USER_NAME_INVALID = "(<INVALID>)";

	UserEventManager<D, U> events();

	public int[] getAllUserIds();

	public boolean userExists(String userName);

	void hashAllPasswords() throws IOException;

	void setServerDigestUsers(Set<Integer> enable, Set<Integer> disable, int userId) throws IOException;

	void forceAllUsersPasswordChange(int userId) throws IOException;

	public TemporaryUserProfile getTemporaryUserProfile(String userName);

	public TemporaryUserProfile createNewTemporaryUserProfile(String userName, GetProperty initialProperties);

	void cleanUpTemporaryUserProfiles(Date olderThan, long maxPermitted);

	void initStandardUserChangeListener(String[] userProperties);

	UserDataService<?, ?> getUserDataService();

	AtomCounts getUserCount();

	AtomFactory<?, U, ?, ?, ?, ?> atoms();

	AuthenticationHistoryManager getAuthenticationHistoryManager();

	boolean verifyAndFixUserPrincipals() throws IOException;

	public static interface TemporaryUserProfile {

		boolean exists();

		GetProperty getProperties();

		boolean save();

		void delete();
	}

}
