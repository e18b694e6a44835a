/*
 * Provides the user operations shared by the concrete user managers: switching the server digest
 * flag for sets of users, forcing a password change, and finding and repairing user security
 * principals. Each write builds a fresh auto-admin UserSettingsChangeRecord and wraps the
 * data-service calls between the DataServiceManager's start callback and then either its failed or
 * its finish callback. The start callback returns the auxiliary value that is passed to every
 * data-service call and to the closing callback. Digest toggling first drops users whose stored
 * value already matches. Principal repair scans every named user's data, sorts out wrong built-in
 * encodings and repeated encodings, and rewrites those users to their built-in encoding.
 */
package core.traction.journal.admin;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.admin.event.UserEventManager;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.atom.data.UserDataService;
import core.traction.journal.record.UserField;
import core.traction.journal.record.UserSettingsChangeRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.StandardAdminEventListeners;
import tsi.sdk.admin.acl.AclPermissionsManager;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionType;
import tsi.sdk.admin.principal.TractionUser;

/**
 * Abstract class to implement user functions that are common between user management interfaces
 *
 * @param <J> The class of JournalInfo being used in this api
 * @param <D> The data settings record type of the journal
 * @param <U> The User_ atom class
 * @param <S> Data Service for Users
 * @param <A> Optional Auxiliary data
 */
public abstract class AbstractUserManager<J extends JournalInfo<J>, D, U extends User_, S extends UserDataService<?, A>, A>
        extends AbstractManager<J, D, U, UserEventManager<D, U>, S>
        implements UserManager<D, U> {

    /**
     * Brackets every batch of changes: onStartDataServiceChanges runs before any write, and
     * onFailedDataServiceChanges or onFinishDataServiceChanges runs after the batch for the same
     * record and auxiliary value.
     */
    private final DataServiceManager<? super UserSettingsChangeRecord, A> dataServiceManager;

    protected AbstractUserManager(final J journalInfo, final UserEventManager<D, U> events, S dataService,
            DataServiceManager<? super UserSettingsChangeRecord, A> dataServiceManager) {
        super(journalInfo, events, dataService);
        this.dataServiceManager = dataServiceManager;
    }

    /**
     * Fetches the base of a settings change record
     * @return a new auto change settings record
     */
    private final UserSettingsChangeRecord getBaseAutoUserSettingsRecord() {
        // A new record per operation keeps settings from one batch out of another; the superclass
        // fills in the base auto-admin properties.
        UserSettingsChangeRecord record = new UserSettingsChangeRecord();
        setBaseAutoAdminRecordProperties(record);
        return record;
    }

    /**
     * The caller's sets are changed in place, because users already at the requested value are
     * removed first. If both sets end up null or empty, no record is built and no callback runs.
     * Otherwise one record carries both batches, and its "serverdigestson" entry is replaced
     * between them: enabling {3,5} and disabling {7} writes "true" for 3 and 5, then "false" for
     * 7. Any exception runs the failed callback and is rethrown wrapped in an IOException.
     */
    @Override
    public final void setServerDigestUsers(final Set<Integer> setUsersOn, final Set<Integer> setUsersOff,
            int adminUserId) throws IOException {
        //remove the users that already have the requested setting from each list
        cleanDigestSubscribedUsersList(setUsersOn, true);
        cleanDigestSubscribedUsersList(setUsersOff, false);
        if (!CollectionsUtil.isNullOrEmpty(setUsersOn) || !CollectionsUtil.isNullOrEmpty(setUsersOff)) {
            UserSettingsChangeRecord record = getBaseAutoUserSettingsRecord();
            A auxiliary = dataServiceManager.onStartDataServiceChanges(record);
            try {
                // Both batches share the settings map, so each batch must be written before the
                // value is overwritten for the next one.
                if (!CollectionsUtil.isNullOrEmpty(setUsersOn)) {
                    record.getSettingsChangesForWrite().put("serverdigestson",
                            NativeTypeConversion.booleanToString(true));
                    dataService.changePropertiesForExistingUsers(
                            setUsersOn, record, auxiliary);
                }
                if (!CollectionsUtil.isNullOrEmpty(setUsersOff)) {
                    record.getSettingsChangesForWrite().put("serverdigestson",
                            NativeTypeConversion.booleanToString(false));
                    dataService.changePropertiesForExistingUsers(
                            setUsersOff, record, auxiliary);
                }
            } catch (Exception e) {
                //revert the changes
                dataServiceManager.onFailedDataServiceChanges(record, auxiliary);
                // An exception is reverted and then thrown to the caller.
                throw new IOException(e);
            }
            //commit all changes
            dataServiceManager.onFinishDataServiceChanges(record, auxiliary);
        }

    }

    /**
     * Writes "changepw" as true, passing null as the user set instead of a list of IDs. Every
     * exception, including an IOException, runs the failed callback and is rethrown wrapped in a
     * new IOException, and the finish callback is then skipped.
     */
    @Override
    public final void forceAllUsersPasswordChange(int adminUserId)
            throws IOException {
        UserSettingsChangeRecord record = getBaseAutoUserSettingsRecord();
        A auxiliary = dataServiceManager.onStartDataServiceChanges(record);
        try {
            record.getSettingsChangesForWrite().put("changepw",
                    NativeTypeConversion.booleanToString(true));
            dataService.changePropertiesForExistingUsers(null, record,
                    auxiliary);
        } catch (Exception e) {
            //revert the changes
            dataServiceManager.onFailedDataServiceChanges(record, auxiliary);
            throw new IOException(e);
        }
        //commit all changes
        dataServiceManager.onFinishDataServiceChanges(record, auxiliary);
    }

    @Override
    public final void initStandardUserChangeListener(Set<String> propertiesOfInterest) {
        events.addUserChangeListener(propertiesOfInterest, StandardAdminEventListeners.getUserChangeListener());
    }

    /**
     * Makes one pass over all named user datas and puts each user in at most one list. A wrong
     * built-in encoding takes precedence, and such an encoding is never added to seenEncodings.
     * Blank encodings never count as duplicates. The first holder of an encoding is kept and only
     * later ones are listed: encodings A, B, A, A give two duplicates. A RuntimeException while
     * reading or sorting one user is logged and the loop moves on.
     */
    @Override
    public final boolean verifyAndFixUserPrincipals() throws IOException {
        Debug.logInfo("Checking for mismatched or duplicated user security principals.");

        List<UserData> wrongTractionPrincipalUserDatas = new ArrayList<>();
        List<UserData> duplicatedPrincipalsUserDatas = new ArrayList<>();
        Set<String> seenEncodings = new HashSet<>();

        Iterator<? extends UserData> allNamedUsers = dataService.getAllNamedUserDatas().iterator();
        while (allNamedUsers.hasNext()) {
            try {

                UserData userData = allNamedUsers.next();
                int userId = userData.getId();
                String principalEncodingFromUserData = userData.getPrincipalEncoding();

                if (TractionType.isWrongTractionPrincipalEncodingForNamedUser(userId, principalEncodingFromUserData)) {
                    wrongTractionPrincipalUserDatas.add(userData);
                } else if (StringUtils.isNotBlank(principalEncodingFromUserData)
                        && !seenEncodings.add(principalEncodingFromUserData)) {
                    duplicatedPrincipalsUserDatas.add(userData);
                }
            } catch (RuntimeException e) {
                Debug.logSevere(e, "User principal verification failed");
            }
        }
        return handleUserPrincipalFixes(wrongTractionPrincipalUserDatas, duplicatedPrincipalsUserDatas);
    }

    /**
     * Reports and repairs mismatched and duplicated user principals
     */
    private final boolean handleUserPrincipalFixes(final List<UserData> wrongTractionPrincipalUserDatas,
            List<UserData> duplicatedPrincipalsUserDatas)
                    throws IOException {

        // Four cases are logged. The method returns false only when both lists are empty, and that
        // exit comes before any repair or console output.
        boolean BAD = !wrongTractionPrincipalUserDatas.isEmpty();
        boolean DUP = !duplicatedPrincipalsUserDatas.isEmpty();

        if (!BAD) {
            if (!DUP) {
                Debug.logInfo("No mismatched or duplicated user security principals found.");
                return false;
            }
            Debug.logImportantInfo("Found " + duplicatedPrincipalsUserDatas.size() + " duplicated user principals.");
        } else if (!DUP) {
            Debug.logImportantInfo(
                    "Found " + wrongTractionPrincipalUserDatas.size() + " mismatched built-in user principals.");
        } else {
            Debug.logImportantInfo("Found " + wrongTractionPrincipalUserDatas.size()
                    + " mismatched built-in user principals and " + duplicatedPrincipalsUserDatas.size()
                    + " duplicated user principals.");

        }

        // From here on the repair runs, and the method returns true unless an exception escapes.
        Debug.err.println("TeamPage will fix this issue, and then needs to be restarted.");
        Debug.err.println("*");
        Debug.err.println("* Repairing the journal...");
        String fixGroupName = null;

        if (BAD) {
            // badmap links each wrong principal to the user atom with that ID. badlist keeps each
            // distinct user once, by a contains() check, for the recovery group.
            Map<Principal, User_> badmap = new HashMap<>();
            List<User_> badlist = new ArrayList<>();

            // fix the bad ones
            for (UserData userData : wrongTractionPrincipalUserDatas) {
                Principal wrongTractionPrincipal = Principal_.create(null, userData.getPrincipalEncoding());
                User_ user = atoms().getUser(userData.getId());
                badmap.put(wrongTractionPrincipal, user);
                if (!badlist.contains(user)) {
                    badlist.add(user);
                }

                // Users matching userdata get replaced... so in case we map (null,123) and (foo@bar,nnn) then one of
                // those will get mapped to an incomplete user that needs to be replaced. Grab that
                // object and add it to the bad user list. We will need to fix its user data also.
                User_ ub = (User_) wrongTractionPrincipal.getTractionUser();
                if (ub != null && !badlist.contains(ub)) {
                    badlist.add(ub);
                }
            }
            // When wrong encodings exist, the duplicated users are repaired in the same call. Only
            // the wrong-encoding users, plus the users their principals resolve to, go into the
            // recovery group and its deny-login ACL entry.
            List<UserData> targetUsers = new ArrayList<>(wrongTractionPrincipalUserDatas);
            targetUsers.addAll(duplicatedPrincipalsUserDatas);

            setUsersToTractionPrincipals(targetUsers);
            fixGroupName = AclPermissionsManager.createAclRecoveryErrorGroupAndDenyLoginAclEntry(badlist, badmap);
        } else if (DUP) {
            setUsersToTractionPrincipals(duplicatedPrincipalsUserDatas);
        }

        Debug.err.println("*");
        Debug.err.println("* Repair operation complete.");
        Debug.err.println("*");

        // The group notice prints only when the ACL step returned a name, and that step runs only
        // in the wrong-encoding branch.
        if (fixGroupName != null) {
            Debug.err.println("* IMPORTANT!  Changes were made that affect permissions");

            Debug.err.println("* and group membership.  Please review the server group");

            Debug.err.println("* " + fixGroupName + " for a list of affected");

            Debug.err.println("* users.");

            Debug.err.println("*");

            Debug.err.println("* Please read Support1254, located at:");

            Debug.err.println("* https://support.example/permalink/Support1254");

            Debug.err.println("*");

        }
        return true;
    }

    /**
     * set the principal of every user in the list to its built-in Traction principal
     * @param usersTochange
     * @throws IOException
     */
    private final void setUsersToTractionPrincipals(List<UserData> usersTochange) throws IOException {
        // One record is reused for every user, and its target and newPrincipalEncoding are
        // overwritten before each write. The record that reaches the finish or failed callback
        // therefore holds the last user processed. The new encoding comes from the user's ID
        // through TractionUser. On failure the failed callback runs and the exception is rethrown
        // with its original type.
        UserSettingsChangeRecord record = getBaseAutoUserSettingsRecord();

        A auxiliary = dataServiceManager.onStartDataServiceChanges(record);
        try {
            for (UserData user : usersTochange) {
                record.target = UserField.fromUserData(user);
                record.newPrincipalEncoding = TractionUser.getEncodingForId(user.getId());

                dataService.changePropertiesForExistingUser(record, auxiliary);
            }
        } catch (IOException | RuntimeException e) {
            dataServiceManager.onFailedDataServiceChanges(record, auxiliary);
            // A failure here is rethrown after the revert, and
            // the finish callback is skipped.
            throw e;
        }
        //commit the changes
        dataServiceManager.onFinishDataServiceChanges(record, auxiliary);
    }

    /**
     * gets matcher that tests if the user's server digest setting already equals the given value
     * @param valueToSet
     * @return
     */
    private final Predicate<Integer> isSubscribedToDigestMatcher(final boolean valueToSet) {
        // Returning true removes the ID from the set, and that happens only when the stored flag
        // equals the requested value. A load or comparison failure is logged and counts as no
        // match, so that user stays in the set and is written anyway.
        return new Predicate<Integer>() {

            @Override
            public final boolean test(Integer userId) {
                try {
                    UserData data = dataService.getUserData(userId);
                    Boolean isSubbed = SimpleProperties.loadBoolean(data.getProperties(),
                            "serverdigestson");
                    if (isSubbed != valueToSet) {
                        return false;
                    }
                    return true;
                } catch (IOException | RuntimeException e) {
                    Debug.logError(e, "Failed to load user data for user ID "
                            + userId);
                    return false;
                }
            }
        };

    }

    /**
     * remove the users from the set whose server digest setting already has the given value
     * 
     * @param setDigestSubUsers
     */
    private final void cleanDigestSubscribedUsersList(final Set<Integer> setDigestSubUsers, final boolean valueToSet) {
        // A null set is allowed and skipped. Otherwise removeIf changes the caller's set, so the
        // set must be mutable.
        if (setDigestSubUsers == null) {
            return;
        }
        setDigestSubUsers.removeIf(isSubscribedToDigestMatcher(valueToSet));
    }

}
