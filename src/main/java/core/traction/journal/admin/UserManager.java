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
     * Characters that are not permitted within a username
     */
    Pattern ILLEGAL_USERNAME_CHARS = Pattern.compile("[\n\r\"()<>]");

    /**
     * Not-found return value for all userId fetching operations.
     */
    static final int USER_ID_NOT_FOUND = -1;

    /**
     * Several values are shared: -1 is both USER_ID_NOT_FOUND and USER_ID_VISITOR, so a lookup
     * that returns -1 cannot be told apart from a visitor.
     */
    static final int USER_ID_CURRENT = -10;

    /**
     * Constant representing an unidentified current user.
     */
    static final int USER_ID_VISITOR = -1;

    /**
     * Special user ID indicating that any user ID is acceptable here.
     */
    static final int USER_ID_ANY = -2;

    /**
     * Special user ID used for built-in profile users.
     */
    static final int USER_ID_PROFILE = -11;

    /**
     * Unknown users and visitors display the same name.
     */
    static final String USER_NAME_UNKNOWN = "Visitor";

    static final String USER_NAME_VISITOR = "Visitor";

    static final String USER_NAME_SUPER = "(super)";

    /**
     * The Owner user uses its own reserved id of -69.
     */
    static final int USER_ID_OWNER = -69;

    static final String USER_NAME_OWNER = "Owner";

    static final String USER_COOKIE_LEGACY = "TractionID";

    static final int USER_ID_UNSPECIFIED = -101;

    static final int USER_ID_SELF_REGISTRAR = -123;

    static final int USER_ID_SUPER = -126;

    /**
     * This is a different cookie name from USER_COOKIE_LEGACY.
     */
    static final String USER_COOKIE_CURRENT = "TractionID64";

    /**
     * Special user ID used as the creator for atoms that are loaded from system
     * files rather than from the journal. These atoms will not be persisted to
     * the journal, and instead are built-in short-lived objects.
     */
    static final int USER_DEFAULT_ID = -200;
    static final String USER_DEFAULT = "(default)";
    /**
     * This is a fixed GUID for the default built-in user, and it must stay the same.
     */
    static final String USER_GUID_DEFAULT = "E93302A8-362E-40B5-8BF5-6985A46B5EF3";

    /**
     * Special user ID used to indicate that the original user base was
     * invalid, e.g. previously deleted users or invalid ids.
     */
    static final int USER_ID_INVALID = -102;
    /**
     * This display name contains the angle brackets that ILLEGAL_USERNAME_CHARS forbids, so no
     * real username can ever match it.
     */
    static final String USER_NAME_INVALID = "(<INVALID>)";

    /** Get user event manager for this journal manager */
    UserEventManager<D, U> events();

    /** Get all user IDs */
    int[] getAllUserIds();

    /**
     * Check if a user exists with given username
     * @param username the username to check for a user
     * @return true if a non-deleted user with that username exists
     */
    boolean userExists(String username);

    /** 
     * Hashing all passwords iterates all UserDatas, looks for userdatas
     * without a digest password and generates one, and saves that to disk. 
     *
     * @throws IOException
     */
    void hashAllPasswords() throws IOException;

    /**
     * Both sets may be changed in place. Users who already have the requested value are removed
     * before the write.
     */
    void setServerDigestUsers(final Set<Integer> setEnableDigest, final Set<Integer> setDisableDigest,
            int adminUserId) throws IOException;

    void forceAllUsersPasswordChange(int adminUserId)
            throws IOException;

    /**
     * A user profile held outside the stored journal users. It can be checked for existence, read,
     * saved and deleted.
     */
    public interface TemporaryUserProfile {

        public boolean exists();

        public GetProperty getProperties();

        public boolean save();

        public void delete();

    }

    /**
     * Looks up the temporary profile stored under the given user name.
     */
    public TemporaryUserProfile getTemporaryUserProfile(String userName);

    /**
     * Creates a temporary profile for the given user name using the supplied properties.
     */
    public TemporaryUserProfile createNewTemporaryUserProfile(String userName, GetProperty properties);

    /**
     * Clean up temporary profiles that haven't been updated since the limit
     * date provided.
     * 
     * @param limitDate
     */
    public void cleanUpTemporaryUserProfiles(Date limitDate, long minTimeSinceCreation);

    void initStandardUserChangeListener(Set<String> propertiesOfInterest);

    UserDataService<?, ?> getUserDataService();

    AtomCounts getUserCount();

    AtomFactory<?, U, ?, ?, ?, ?> atoms();

    /** methods for tracking authentication history of users */
    public AuthenticationHistoryManager getAuthenticationHistoryManager();

    /**
     * Cross reference user IDs with the userdatas and look for discrepancies
     * with names and principal ids.
     * 
     * @throws IOException
     * 
     * @returns boolean indicating if any users were mismatched and fixed
     */
    boolean verifyAndFixUserPrincipals() throws IOException;

}
