/*
 * Serves per-user data for a journal out of a Guava loading cache keyed by user id, filled by
 * TsiDbFileUserData's cache loader. New-user and settings-change records are applied to that data,
 * and any password they carry is then stored in the shared password history manager. The class
 * also runs one-time migrations keyed on the version the journal last ran with.
 * performStorageMigrations copies journaled user properties into per-user files.
 * performPropertyMigrations renames dotted label-action-set keys to underscore keys for every user
 * id in the passwd table. hashAllPasswords replays each user's stored hash as a settings change
 * and then writes a single admin record.
 */
package tsi.atom.data;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.AbstractUserDataService;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.SqlDbPasswordHistoryManager;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.PasswordField;
import core.traction.journal.record.UserField;
import core.traction.journal.record.UserSettingsChangeRecord;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.util.PasswordUtil;
import core.traction.util.bootstrap.BootstrapUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tsi.TsiDbUserInfo;
import tsi.admin.AdminRecord;
import tsi.admin.TsiDbJournalInfo;
import tsi.admin.TsiDbManager;
import tsi.sdk.admin.AdminRecord_;
import tsi.tsiDb;

public final class TsiDbUserDataService extends AbstractUserDataService<TsiDbJournalInfo, TsiDbUserData, AdminRecord> {

    /** Old server admin property, dropped when migrating user data to files */
    private static final String OLD_SERVER_ADMIN = "SA";

    /**
     * The userprovider value that sends a journal through the journal-to-file migration; no other
     * value triggers it.
     */
    private static final int USER_PROVIDER_VALUE_JOURNAL = 0;

    private final LoadingCache<Integer, TsiDbUserData> id2user;
    {
        // recordStats is what makes getCacheStatsProvider report real numbers. No size or expiry
        // limit is set, so entries stay until clearCache runs.
        final CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder().recordStats();
        id2user = builder.build(TsiDbFileUserData.getCacheLoader());
    }

    public static final TsiDbUserDataService createInstance( final TsiDbJournalInfo journalInfo ) {
        return new TsiDbUserDataService(journalInfo);
    }// end method

    private static final SqlDbPasswordHistoryManager passwordHistory() {
        return SqlDbPasswordHistoryManager.getInstance();
    }// end method

    private TsiDbUserDataService( final TsiDbJournalInfo journalInfo ) {
        super(journalInfo);
    }// end constructor

    public final Supplier<CacheStats> getCacheStatsProvider() {
        return id2user::stats;
    }// end method

    public final void clearCache() {
        id2user.invalidateAll();
    }// end method

    public final void initPasswordHistoryManager() throws CannotInitializeException {
        passwordHistory().init();
    }// end method

    @Override
    public final TsiDbUserData getUserData( final int id ) throws IOException {
        try {
            // Entries are keyed by UserData.getUseUserDataIdKey(id) rather than the raw id, so
            // every lookup must go through this method to hit the same entry.
            return id2user.get(UserData.getUseUserDataIdKey(id));
        }
        catch (final Exception e) {
            // Guava wraps loader failures in its own execution exceptions, so the root cause is
            // unwrapped. If it has no cause, e itself is used.
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            if(rootCause==null) rootCause=e;

            // A RuntimeException or IOException from the loader reaches the caller unchanged. Any
            // other checked cause is wrapped in TractionRuntimeException.
            if(rootCause instanceof RuntimeException) throw (RuntimeException)rootCause;
            if(rootCause instanceof IOException) throw (IOException)rootCause;
            throw new TractionRuntimeException(rootCause);
        }
    }// end method

    @Override
    public final Stream<TsiDbUserData> getAllNamedUserDatas() {
        // The passwd ids are narrowed to int to match the cache's id type.
        return tsiDb.Passwd.userIds()
            .map( userId -> getUserDataSafe((int)userId) );
    }// end method

    @Override
    public final void setPropertiesForNewUser( final NewUserRecord mainRec, final AdminRecord adminRec ) throws IOException {
        // These three ids are refused before any lookup, so their user data is never changed
        // through new-user records.
        switch( mainRec.newUser.id ) {
        case -126:
        case -69:
        case -1:
            throw new UnsupportedOperationException(i18n.core("usersetup_special_account_not_configurable_message"));
        }

        final TsiDbUserData userData = getUserData(mainRec.newUser.id);

        // Changes are applied before the password is recorded. A failure in applyChanges therefore
        // leaves the password history untouched.
        userData.applyChanges(mainRec, adminRec);

        recordPassword(userData, mainRec.password, mainRec.date);
    }// end method

    private final void recordPassword(final TsiDbUserData userData, final PasswordField password, Date asOf ) {
        // Records with no password field add nothing to the history.
        if(password==null) return;
        // A record with no date is stamped with the current time.
        if(asOf==null) {
            asOf = new Date();
        }// end if

        passwordHistory().
            recordNewPassword(userData, password, asOf);
    }// end method

    @Override
    public final void changePropertiesForExistingUser( final UserSettingsChangeRecord mainRec, final AdminRecord adminRec ) throws IOException, UnsupportedOperationException {
        final TsiDbUserData userData = getUserData(mainRec.target.id);

        userData.applyChanges(mainRec, adminRec);

        recordPassword(userData, mainRec.newPassword, mainRec.date);
    }// end method

    @Override
    public final void performStorageMigrations() {
        final JournalDataInterpreter journalData = journalInfo.getJournalDataInterpreter();
        final double lastRunWith = journalData.getLastRunWith();

        // The migration runs only for older journals. For example, lastRunWith 3.7 is below 3.7014
        // and migrates, while 3.7014 or later returns at once.
        if( lastRunWith >= 3.7014 ) {
            return;
        }// end if

        Debug.logImportantInfo("Performing user property storage migration (last run with "+lastRunWith+").");

        // Directories must exist before any per-user property file is written.
        journalInfo.ensureDirectoriesExist(false);

        try {
            final PropStore journalProps = journalData.getPropStoreForReadWrite(OtherUserContext.forSuper());
            // Integer.MIN_VALUE is the default when the property is missing. A journal without
            // userprovider therefore never matches 0 and is not migrated.
            final int currentUserProvider = SimpleProperties.loadInt(journalProps, "userprovider", Integer.MIN_VALUE);

            if( currentUserProvider == USER_PROVIDER_VALUE_JOURNAL ) {
                Debug.logImportantInfo("Migrating this journal to use properties files for user configuration settings.");
                // This throws UncheckedIOException if any user failed. The userprovider update
                // below is then skipped and the catch reports the error.
                migrateFromJournaledUserPropertiesToFileUserProperties();

                // The property is only cleared after every user converted, so the next check no
                // longer sees 0.
                SimpleProperties.saveString(journalProps, "userprovider", null);

                final int resultCode = journalProps.commitChanges(AdminRecord_.createInstance());
                // A commit result of 1 is only logged; the converted files stay in place and the
                // migration still reports completion.
                if(resultCode==1) {
                    Debug.logSevere(null, "Unable to set userprovider= property in journal configuration.");
                }// end if
            }// end if
        }// end try
        catch( final Exception e ) {
            // Any failure, including the UncheckedIOException from the user loop, is turned into a
            // CannotInitializeException.
            throw new CannotInitializeException("There was an unexpected error while attempting this journal to use properties files for user configuration settings.", e, true);
        }// end catch

        Debug.logImportantInfo("User property storage migration complete.");
    }// end method

    @Override
    public final void performPropertyMigrations( final double lastRunWith ) {
        // Journals last run with 6.111 or later already use the underscore names. For example, 6.1
        // migrates and 6.111 skips.
        if( lastRunWith >= 6.111 ) {
            return;
        }// end if

        Debug.logImportantInfo("Performing user property migrations (last run with "+lastRunWith+").");

        for(Iterator<TsiDbUserData> allUsers=getAllNamedUserDatas().iterator(); allUsers.hasNext();) {
            final TsiDbUserData userData = allUsers.next();

            // A failed user is logged and the loop goes on with the rest.
            final boolean success = translateOldUserPropertyNames(userData);
            if( !success ) {
                Debug.logWarning( "Failed to translate old user properties for "+userData.getName()+" ("+userData.getId()+")." );
            }// end if
        }// end for

        Debug.logImportantInfo("User property migrations complete.");
    }// end method

    /*
     *  Properties translations
     */

    private static final boolean translateOldUserPropertyNames( final TsiDbUserData userData ) {
        final GetProperty rawProps = userData.getProperties();

        // Both old keys are read through the read-only view first. Users with neither key return
        // true without opening a writable store.
        final String activeLabelActionsSet = SimpleProperties.loadString(rawProps, "customlabelactionset.active", null);
        final String inactiveLabelActionsSet = SimpleProperties.loadString(rawProps, "customlabelactionset.inactive", null);

        if( activeLabelActionsSet==null && inactiveLabelActionsSet==null ) {
            return true;
        }// end if

        // A writable store is opened only when at least one dotted key exists.
        final PropStore userProps = UserDataInterpreter.getInstance(userData).
            getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());

        if( activeLabelActionsSet!=null ) {
            // The value moves to the new key and the old key is set to null. For example,
            // customlabelactionset.active=X becomes customlabelactionset_active=X.
            userProps.putProperty("customlabelactionset.active", null);
            userProps.putProperty("customlabelactionset_active", activeLabelActionsSet);
        }// end if

        if( inactiveLabelActionsSet!=null ) {
            userProps.putProperty("customlabelactionset.inactive", null);
            userProps.putProperty("customlabelactionset_inactive", inactiveLabelActionsSet);
        }// end if

        // One commit covers both renames. A result of 1 reports failure to the caller.
        final int ret = userProps.commitChanges( AdminRecord_.createInstance() );
        if( ret==1 ) {
            return false;
        }// end if

        return true;
    }// end method

    /*
     *  Data migrations
     */

    private final void migrateFromJournaledUserPropertiesToFileUserProperties() {
        // Every user id in the passwd table is visited, so gaps in the id sequence are crossed.
        // The first failure is rethrown once all users have been tried.
        final IOException[] failure = new IOException[1];
        tsiDb.Passwd.userIds().forEach( userId -> {
            // Ids without a passwd entry are skipped.
            final TsiDbUserInfo ui = tsiDb.Passwd.getUser((int)userId);
            if( ui==null ) return;

            try {
                convertUserDataToFile(ui);
            }// end try
            catch( final IOException e ) {
                Debug.logError(e, "Unable to convert the user data from journaled to properties file for "+ui.getUserId()+" / "+ui.getUsername());
                // Only the first IOException is kept, so later users are still converted.
                if( failure[0]==null ) failure[0] = e;
            }// end catch
        });

        if( failure[0]!=null ) {
            throw new UncheckedIOException(failure[0]);
        }// end if
    }// end method

    private final void convertUserDataToFile( final TsiDbUserInfo ui ) throws IOException {
        final TsiDbFileUserData newUserData = TsiDbFileUserData.createInstanceForCurrentJournal( ui.getUserId(), ui.getUsername() );

        // An existing file counts as already converted, so rerunning the migration leaves it
        // alone.
        if( newUserData.exists() ) {
            Debug.user.println("User data for ", ui.getUserId(), " / ", ui.getUsername(), " has already been converted.");
            return;
        }// end if

        final Map<String,String> copied = new HashMap<>();

        for( final String propertyName : ui.getPropertyNames() ) {
            copied.put( propertyName, ui.getProperty(propertyName) );
        }// end for

        // The old server admin flag is left out of the file copy.
        copied.remove(OLD_SERVER_ADMIN);

        newUserData.saveForMigration( copied, ui.getUsername() );

        Debug.user.println("Converted journal user data for ", ui.getUserId(), " / ", ui.getUsername());
    }// end method

    public final void hashAllPasswords() throws IOException {
        // One admin record and one change record are shared by every user. The target and
        // newPassword are overwritten on each pass, with user id -126 as the actor.
        final AdminRecord adminRec = new AdminRecord();
        final UserSettingsChangeRecord mainRec = new UserSettingsChangeRecord();
        mainRec.user = new UserField();
        mainRec.user.id = -126;

        for( final User_ user : journalInfo.atoms().getUsers() ) {
            mainRec.target = UserField.fromUser(user);

            final TsiDbUserData userData = getUserData( user.getId() );

            // The hash stored in the passwd table is turned into a PasswordField for the change
            // record.
            final String rawPassword = tsiDb.Passwd.getUser(user.getId()).getPassword().hash;
            mainRec.newPassword = PasswordUtil.getPasswordField(rawPassword);

            userData.applyChanges(mainRec, adminRec);
        }// end for

        // The shared admin record, holding changes from all users, is written once after the loop.
        TsiDbManager.writeAdminRecord(-126, adminRec);
    }// end method

    @Override
    protected final void applyShareableChanges( final TsiDbUserData userData, final UserSettingsChangeRecord mainRec, final AdminRecord adminRec ) throws IOException, UnsupportedOperationException {
        // Shareable changes go straight to the user data itself.
        userData.applyShareableChanges(mainRec, adminRec);
    }// end method

}// end class
