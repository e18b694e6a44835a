/*
 * Creates a new user account in the TSI store when a journal new-user record is processed.
 * initializeUser calls create, which stores the final settings on the record, then allocates the
 * next id and issues the user+ admin command under a shared lock. It then lets the user data
 * service fill the admin record, writes that record and fires the user-create event. The created
 * user is kept in newUser, which the id and principal-encoding getters read, so those getters only
 * work after initializeUser succeeds.
 */
package tsi.sdk.record.processor;

import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.event.UserCreateEvent;
import core.traction.journal.admin.event.UserEventManager;
import core.traction.journal.atom.User_;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.processor.NewUserRecordProcessor;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import tsi.TsiDbUserInfo;
import tsi.admin.AdminRecord;
import tsi.admin.TsiDbJournalInfo;
import tsi.admin.TsiDbManager;
import tsi.atom.TsiDbUser;
import tsi.sdk.JournalRequest_;
import tsi.tsiDb;

public class TsiDbNewUserRecordProcessor extends NewUserRecordProcessor<TsiDbJournalInfo> {
    /**
     * Static, so it is shared by every instance of this processor. Id allocation and the user+
     * command are therefore never interleaved between two users created through this class.
     */
    private static final Object LOCK = new Object();

    /**
     * Set by initializeUser; stays null if create throws.
     */
    private User_ newUser;
    protected Date time;

    public TsiDbNewUserRecordProcessor(NewUserRecord record, TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
        super(record, journalInfo, jreq);
    }

    /**
     * Users created here carry no UUID, so the base class receives null.
     */
    @Override protected final String getNewUserUuid() {
        return null;
    }

    @Override
    protected final int getNewUserId() {
         // Throws NullPointerException if initializeUser has not run or failed, because newUser is
         // then null.
         return newUser.getId();
    }

    @Override
    protected final String getNewUserPrincipalEncoding() {
        return newUser.getPrincipalImpl().getEncoding();
    }

    @Override
    public final Date getSuccessfulProcessingDate() {
        return time;
    }

    @Override
    protected final void preProcess() {
        // nothing to do
    }

    @Override
    protected final void beginTransaction() {
        // nothing to do
    }

    @Override
    protected final void endTransaction() {
        // nothing to do
    }

    @Override
    protected final void onEndTransaction() {
        // nothing to do
    }

    @Override
    protected final void cancelTransaction() {
        // nothing to do
    }

    @Override
    protected final void postProcess() {
        // nothing to do
    }

    @Override
    protected final void initializeUser(HashMap<String, String> finalProperties) throws UserCreationException {
        // Cleared first so that the finally block reports failure if create throws before
        // assigning.
        newUser = null;

        try {
            newUser = create(finalProperties);
        } catch (IOException ioe) {
            // IOException from the admin command or the admin record write is rethrown as
            // UserCreationException; newUser stays null, and the finally block logs the failure
            // before the exception leaves.
            throw UserCreationException.fromException(ioe);
        } finally {
            if (newUser == null) {
                Debug.records.println("[TsiNewUserCreationException] unable to create the user ", record.newUser.name, ".");

            } else {
                Debug.records.println("[TsiNewUserCreationException] successfully created new user ", newUser.getName(), " (", Integer.valueOf(newUser.getId()), ").");
            }
        }
    }


    private final TsiDbUser create(HashMap<String, String> finalProperties) throws IOException {
        // The final settings must be on the record before setPropertiesForNewUser reads it below.
        record.settings = finalProperties;

        Date userCreateTime = new Date();
        AdminRecord adminRec = new AdminRecord();

        synchronized (LOCK) {
            // The allocated id is written onto the record, and the user+ command below carries it.
            // For example, name alice and id 42 give "user+ alice:<password field>:42".
            record.newUser.id = tsiDb.Passwd.getNextID();

            // add the user while we're still holding the lock (and before we release)
            tsiDb.doAdmin(null, adminRec.getBuffer(), "user+ " + record.newUser.name + ":" + TsiDbUserInfo.toTsidbPasswordField(record.password) + ":" + record.newUser.id, jreq);
        }

        try {
            // Failures while filling user properties are collected into result rather than
            // aborting, because the account already exists at this point.
            journalInfo.admin().getUserManager().getUserDataService().setPropertiesForNewUser(record, adminRec);

        } catch (Exception e) {
             result.addException(e);
        }

        // The admin record is filed under the acting user's id (record.user.id), not the new
        // user's, and stamped with the time taken before the lock.
        TsiDbManager.writeAdminRecord(record.user.id, adminRec, userCreateTime);
        // time is only set once the write has succeeded, so getSuccessfulProcessingDate stays null
        // after a failed creation.
        time = userCreateTime;

        Debug.records.println("[TsiNewUserRecordProcessor] Successfully created new user account ", record.newUser.name);

        // The user atom is looked up by the id allocated above. This local shadows the field,
        // which initializeUser assigns from the return value.
        TsiDbUser newUser = journalInfo.atoms().getUser(record.newUser.id);

        try {
            // Listener failures are also collected into result, so a failing listener does not
            // undo the creation.
            onSuccess(newUser);

        } catch (Exception e) {
            result.addException(e);
        }

        return newUser;
    }

    private final void onSuccess(TsiDbUser newUser) {

        ((UserEventManager) journalInfo.admin().getUserManager().events()).notifyUserCreate(newUser, new UserCreateEvent<>(null));
    }

    @Override
    protected final void checkUserIdX() throws UserCreationException { }
}
