/*
 * Abstract base for user records keyed by Integer ids, deriving the active flag, display name and
 * principal from whatever getProperties returns. Query matching joins cheap property and status
 * checks with text matching done by UserDataInterpreter. DEFAULT_USER_DATA is a fixed read-only
 * instance backed by the master default properties. Subclasses supply password history.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.UserQuery;

import core.traction.journal.record.PasswordField;
import core.traction.journal.record.UserField;

import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.props.MasterPropStore;

public abstract class UserData extends NamedAtomData<Integer> {

    /**
     * Converts a record into its field form through UserField.fromUserData, for use in mapping
     * calls.
     */
    public static final Function<UserData, UserField> DATA2FIELD = new Function<>() {
        @Override
        public final UserField apply(UserData userData) {
            return UserField.fromUserData(userData);
        }
    };

    public static final String USER_PROPERTY_NAME_INACTIVE = "inactive";
    public static final String MAP_PROP_NAME_USER_ID = "user_id";

    /**
     * Non-negative ids and the listed ids -126, -69 and -1 pass through unchanged; any other
     * negative id collapses to -1, e.g. -200 gives -1, -69 gives -69, 5 gives 5.
     */
    public static final int getUseUserDataIdKey(int id) {
        switch (id) {
            case -126:
            case -69:
            case -1:
                return id;
            default:
                if (id >= 0) {
                    return id;
                } else {
                    return -1;
                }
        }
    }

    /**
     * Id -200, with no GUID; its properties cannot be modified, and asking for its password
     * history throws UnsupportedOperationException.
     */
    public static final UserData DEFAULT_USER_DATA = new UserData(-200, "(default)", null) {
        @Override
        public final boolean hasModifiableProperties() {
            return false;
        }

        @Override
        public final GetProperty getProperties() {
            return MasterPropStore.getUserDefaultsReadOnly();
        }

        @Override
        public final Iterator<PasswordField> getPasswordHistory(Date startDate, int minPasswords) throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }
    };

    protected UserData(int id, String name, UUID guid) {
        super(id, name, guid);
    }

    @Override
    public String getTypeName() {
        return "UserData";
    }

    @Override
    public boolean isActive() {
        // A user is active unless the "inactive" property loads as true.
        return !SimpleProperties.loadBoolean(getProperties(), UserData.USER_PROPERTY_NAME_INACTIVE);
    }

    @Override
    public String getDisplayName() {
        // trimToEmpty turns a missing "longname" into "" instead of null.
        return StringUtils.trimToEmpty(
                SimpleProperties.loadString(getProperties(), "longname"));
    }

    public String getPrincipalEncoding() {
        return SimpleProperties.loadString(getProperties(), "principal");
    }

    public abstract Iterator<PasswordField> getPasswordHistory(Date startDate, int minPasswords)
            throws UnsupportedOperationException;

    public final boolean matchesQuery(UserDataQuery userDataQuery) {

        UserQuery userQuery = userDataQuery.getUserQuery();

        UserDataInterpreter interp = UserDataInterpreter.getInstance(this);

        // The && short-circuits, so the text query runs only for records that pass the basic
        // checks.
        return (matchesBasicQuery(userQuery, interp) && interp.matchesTextQuery(userDataQuery));

    }

    private final boolean matchesBasicQuery(UserQuery userQuery, UserDataInterpreter interp) {

        // The email requirement applies only when the query sets "users_require_email_address"; it
        // defaults to false.
        if (SimpleProperties.loadBoolean(userQuery.getProperties(), "users_require_email_address",
                false)) {
            if (!interp.getEmailAddresses().hasAny()) {
                return false;
            }
        }

        // The query's status filter is checked against isActive, so active and inactive users are
        // filtered the same way.
        if (!userQuery.getStatusFilter().matches(isActive())) {
            return false;
        }

        return true;
    }

}
