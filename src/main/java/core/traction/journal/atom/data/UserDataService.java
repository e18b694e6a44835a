/*
 * Declares the operations on user data of type D, with A as the type of the actor passed to every
 * change: reading one user or all named users, setting properties for new users, changing
 * properties for existing users, searching, and storage and property migrations.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.search.unified.ScoredResult;
import com.bralatix.sdk.util.Timer;

import core.traction.journal.atom.User_;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.UserSettingsChangeRecord;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public interface UserDataService<D extends UserData, A> {

    public D getUserData(int id) throws IOException;

    public Stream<D> getAllNamedUserDatas();

    public void setPropertiesForNewUser(NewUserRecord newUserRecord,
                                        A actor) throws IOException;

    public void changePropertiesForExistingUser(
            UserSettingsChangeRecord record, A actor)
            throws IOException;

    /**
     * Unlike the single-user form, this declares no checked exception and returns a map from
     * Integer to Exception instead.
     */
    public Map<Integer, Exception> changePropertiesForExistingUsers(
            Set<Integer> userIds, UserSettingsChangeRecord record, A actor);

    public Stream<ScoredResult<DataWithAtom<D, User_>>> findUsers(
            UserDataQuery userQuery, Timer timer);

    public void performStorageMigrations()
            throws CannotInitializeException;

    public void performPropertyMigrations(double previousVersion);
}
