/*
 * Serves only the three built-in user records as fixed shared instances and refuses every change.
 * getUserData reduces the id to a key and maps three key values to the super, owner and visitor
 * records. Any other key throws UnsupportedOperationException, as do all property-changing calls.
 * Listing and search calls return empty streams, and the migration hooks do nothing. One shared
 * instance is reached through getInstance.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.search.unified.ScoredResult;
import com.bralatix.sdk.util.Timer;

import core.traction.journal.atom.User_;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.UserSettingsChangeRecord;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import tsi.atom.data.TsiDbCoreUserData;
import tsi.atom.data.TsiDbOwnerUserData;
import tsi.atom.data.TsiDbSuperUserData;
import tsi.atom.data.TsiDbUserData;
import tsi.atom.data.TsiDbVisitorUserData;

/**
 * Shared UserDataService implementation that serves only the built-in users and
 * rejects all changes.
 *
 */
public final class NoJournalUserDataService implements UserDataService<TsiDbUserData,Void> {
	
	/**
	 * Fetched once when the class loads, so every lookup hands back the same objects.
	 */
	private static final TsiDbCoreUserData VISITOR_USER_DATA = TsiDbVisitorUserData.getInstance();
	private static final TsiDbCoreUserData OWNER_USER_DATA = TsiDbOwnerUserData.getInstance();
	private static final TsiDbCoreUserData SUPER_USER_DATA = TsiDbSuperUserData.getInstance();
	
	/**
	 * The single shared instance; it holds no state of its own.
	 */
	private static final NoJournalUserDataService instance = new NoJournalUserDataService();
	public static final NoJournalUserDataService getInstance() {
		return instance;
	}
	
	/**
	 * UserDataService
	 */
	
	@Override
	public final TsiDbUserData getUserData( int id ) {
		// The id is first reduced to a key, so different ids that reduce to the same key return
		// the same built-in record.
		switch( UserData.getUseUserDataIdKey(id) ) {
			case -126:
				return SUPER_USER_DATA;
			case -69:
				return OWNER_USER_DATA;
			case -1:
				return VISITOR_USER_DATA;
			default:
				// Any id that does not reduce to one of the three built-in keys is rejected
				// instead of answered with null.
				throw new UnsupportedOperationException();		}
	}

	@Override
	public final Stream<TsiDbUserData> getAllNamedUserDatas() {
		// Empty because the built-in users are the only records here, and this call lists only
		// named ones.
		return Stream.empty();
	}
	
	@Override
	public final void setPropertiesForNewUser( NewUserRecord newUserRecord, Void auxInfo ) {
		// New users cannot be stored here, so every call fails.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public final void changePropertiesForExistingUser( UserSettingsChangeRecord changeRecord, Void auxInfo ) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public final Map<Integer,Exception> changePropertiesForExistingUsers( Set<Integer> userIds,
			UserSettingsChangeRecord changeRecord, Void auxInfo ) {
		// Fails as a whole, with no map of per-user exceptions.
		throw new UnsupportedOperationException();
	}

	@Override
	public final Stream<ScoredResult<DataWithAtom<TsiDbUserData,User_>>> findUsers(
			UserDataQuery query, Timer timer) {
		// Always empty whatever the query, and the timer is not consulted.
		return Stream.empty();
	}
	
	@Override
	public final void performStorageMigrations() {
		// do nothing
	}
	
	@Override
	public final void performPropertyMigrations( double fullVersionLastRunWith ) {
		// do nothing
	}
}
