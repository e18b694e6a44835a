/*
 * Acts as the user manager when only built-in users exist: it stores no users, reports zero counts
 * and an empty id list, and recognises just three fixed names. Calls that would read or change
 * stored user state (events, password hashing, digests, forced password changes, temporary
 * profiles, authentication history) throw UnsupportedOperationException, so callers must not route
 * such work here. The user data service and atom factory come from the matching no-journal
 * singletons. One shared instance, created eagerly, is reached through getInstance.
 */
package tsi.admin;

import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.admin.AtomCounts;
import core.traction.journal.admin.SimpleAtomCounts;
import core.traction.journal.admin.UserManager;
import core.traction.journal.admin.event.UserEventManager;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.data.NoJournalUserDataService;
import core.traction.journal.atom.data.UserDataService;
import core.traction.sdk.admin.AuthenticationHistoryManager;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.atom.TsiDbUser;

/**
 * User manager used when there is no journal; only the built-in users exist.
 */
public final class NoJournalUserManager implements UserManager<NoDbManager, TsiDbUser> {
    /**
     * Built when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final NoJournalUserManager instance = new NoJournalUserManager();
    public static final NoJournalUserManager  getInstance() { return instance; }

    private NoJournalUserManager() { }


    @Override
    public final UserEventManager<NoDbManager, TsiDbUser> events() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int[] getAllUserIds() {
        // An empty array lets callers loop over user ids without a null check.
        return new int[0];
    }


    @Override
    public final boolean userExists(final String name) {
        // Blank or null names return false here, before the switch, which would throw
        // NullPointerException on a null string.
        if (StringUtils.isBlank(name)) return false;
        // Matching is exact and case-sensitive: "Owner" is found, "owner" is not.
        switch (name) {
        case "(super)":
        case "Visitor":
        case "Owner":
            return true;
        default: return false;
        }
    }

    @Override
    public final void hashAllPasswords() throws IOException { throw new UnsupportedOperationException(); }

    @Override
    public final void setServerDigestUsers(final Set<Integer> setServerDigestsOn, final Set<Integer> setServerDigestsOff, final int adminUserId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void forceAllUsersPasswordChange(final int adminUserId) { throw new UnsupportedOperationException(); }


    /** Does not get temporary user profiles (always throws). */
    @Override
    public final TemporaryUserProfile getTemporaryUserProfile(final String id) {
        throw new UnsupportedOperationException();
    }
    /** Does not create temporary user profiles. */
    @Override
    public final TemporaryUserProfile createNewTemporaryUserProfile(final String id, final GetProperty initialValues) {
        throw new UnsupportedOperationException();
    }
    /** Does not clean up temporary user profiles. */
    @SuppressWarnings("unused")
    @Override
    public final void cleanUpTemporaryUserProfiles(final Date now, final long expThreshold) {
        throw new UnsupportedOperationException();
    }


    /**
     * Nothing is registered, so the given names are ignored.
     */
    @Override
    public final void initStandardUserChangeListener(final Set<String> usernames) {
        // nothing to do
    }

    @Override
    public final UserDataService<?, ?> getUserDataService() {
        return NoJournalUserDataService.getInstance();
    }

    @Override
    public final AtomCounts getUserCount() {
        // Both counts are zero even though userExists accepts the three built-in names.
        return new SimpleAtomCounts(0, 0);
    }


    @Override
    public final AtomFactory<?, TsiDbUser, ?, ?, ?, ?> atoms() {
        return NoJournalInfo.getInstance().atoms();
    }

    @Override
    public final AuthenticationHistoryManager getAuthenticationHistoryManager() {
        throw new UnsupportedOperationException();
    }


    /** Does nothing (returns false). */
    @SuppressWarnings("unused")
    @Override
    public final boolean verifyAndFixUserPrincipals() throws IOException {
        return false;
    }

}
