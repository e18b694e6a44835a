/*
 * Serves user administration from the database. User ids, existence checks and counts come from
 * the repository query manager's user manager. The data service, event manager and atom factory
 * are created from, or reached through, the journal info given at creation. Hashing all passwords
 * throws UnsupportedOperationException. Each temporary-profile operation throws
 * NotQuiteImplementedException, except cleanup, which does nothing.
 */
package core.traction.db.admin;

import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.props.GetProperty;

import core.traction.db.DbEngine;
import core.traction.db.atom.DbAtomFactory;
import core.traction.db.atom.DbUser;
import core.traction.db.atom.data.DbUserDataService;
import core.traction.db.jpa.JpaUser;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.admin.AbstractUserManager;
import core.traction.journal.admin.AtomCounts;
import core.traction.journal.admin.SimpleAtomCounts;
import core.traction.journal.admin.UserManager;
import core.traction.journal.admin.event.AbstractUserEventManager;
import core.traction.journal.admin.event.UserEventManager;
import core.traction.sdk.admin.AuthenticationHistoryManager;
import core.traction.sdk.admin.UserPropertiesAuthenticationHistoryManager;

import java.util.Date;
import java.util.List;

/**
 * Implementation of UserManager that uses a database for the back end storage
 * and management of the users.
 */
public class DbUserManager 
        extends AbstractUserManager<DbJournalInfo,RepositoryManager,
                DbUser,DbUserDataService,Void> {

    
    public static final DbUserManager createInstance(DbJournalInfo journalInfo) {
        return new DbUserManager(journalInfo);
    }
    
    private DbUserManager(DbJournalInfo journalInfo) {
        // Each manager gets its own event manager and a data service created from the same journal
        // info.
        super(
            journalInfo,
            (UserEventManager) new AbstractUserEventManager(),
            DbUserDataService.createInstance(journalInfo),
            null);
    }
    
    // --------------------------------------------------------------------------------------------------
    //  --- User information
    // --------------------------------------------------------------------------------------------------
    
    @Override
    public int[] getAllUserIds() {
        // Ids follow the order in which the query returns users; no users gives an empty array.
        List<JpaUser> allUsers = DbEngine.getRepositoryQueryManager().getUserManager().getAllUsers();
        int[] ret = new int[allUsers.size()];
        for (int i=0; i<ret.length; i++)
            ret[i] = allUsers.get(i).getUserId();
        return ret;
    }
    
    

    @Override
    public synchronized boolean userExists(String userName) {
        return DbEngine.getRepositoryQueryManager().getUserManager().getUserByName(userName) != null;
    }
    
    @Override
    public void hashAllPasswords() {
        throw new UnsupportedOperationException("Cannot hash all passwords in the database-backed version of Traction.");
    }

    @Override
    public UserManager.TemporaryUserProfile getTemporaryUserProfile(String key) {
        throw new NotQuiteImplementedException();
    }

    /**
     * Every member, including the factory, throws NotQuiteImplementedException.
     */
    public static class DbTemporaryUserProfile implements UserManager.TemporaryUserProfile {
        public static DbTemporaryUserProfile createInstance(String key, GetProperty props) {
            throw new NotQuiteImplementedException();
        }
        @Override public boolean exists() {throw new NotQuiteImplementedException();}
        @Override public GetProperty getProperties() {throw new NotQuiteImplementedException();}
        @Override public boolean save() {throw new NotQuiteImplementedException();}
        @Override public void delete() {throw new NotQuiteImplementedException();}
    }
    
    @Override
    public UserManager.TemporaryUserProfile createNewTemporaryUserProfile(String key, GetProperty props){
        // Goes through the factory above, so this call throws as well.
        return DbTemporaryUserProfile.createInstance(key,props);
    }
    
    @Override
    public final void cleanUpTemporaryUserProfiles(Date now, long maxAgeInMs){}

    @Override
    public final DbUserDataService getUserDataService() {
        // The inherited field, filled by the constructor's DbUserDataService.createInstance call.
        return dataService;
    }
    
    @Override
    public final AtomCounts getUserCount() {
        core.traction.db.manager.UserManager userMan = DbEngine.getRepositoryQueryManager().getUserManager();
        // The two counts come from getUserCount called with 1 and then -1, passed to
        // SimpleAtomCounts in that order.
        return new SimpleAtomCounts(userMan.getUserCount(1),userMan.getUserCount(-1));
    }

    @Override
    public final DbAtomFactory atoms() {
        // Delegates to the journal info this manager was created with.
        return journalInfo.atoms();
    }

    @Override
    public final AuthenticationHistoryManager getAuthenticationHistoryManager() {
        // Returns whatever UserPropertiesAuthenticationHistoryManager.getInstance provides; this
        // manager keeps no history of its own.
        return UserPropertiesAuthenticationHistoryManager.getInstance();
    }
}
