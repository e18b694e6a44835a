/*
 * Serves user data for a journal backed by a DbJournalInfo. Single users come from
 * DbUserData.getInstance, which queries by id and builds a fresh object each time.
 * getAllNamedUserDatas lists every user through the repository query manager bound to this
 * service's journalInfo and wraps each row without further lookups.
 */
package core.traction.db.atom.data;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.search.unified.ScoredResult;

import core.traction.db.DbEngine;
import core.traction.db.admin.DbJournalInfo;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.AbstractUserDataService;
import core.traction.journal.atom.data.DataWithAtom;
import core.traction.journal.atom.data.UserDataQuery;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.UserSettingsChangeRecord;

import java.io.IOException;
import java.util.stream.Stream;

public final class DbUserDataService extends AbstractUserDataService<DbJournalInfo, DbUserData, Void> {

  /**
   * Each call creates a separate service for the given journal info.
   */
  public static final DbUserDataService createInstance(final DbJournalInfo journalInfo) {
    return new DbUserDataService(journalInfo);
  }

  private DbUserDataService(final DbJournalInfo journalInfo) {
    super(journalInfo);
  }

  @Override
  public final DbUserData getUserData(final int id) {
    // This uses the no-argument query manager rather than the one for this.journalInfo that
    // getAllNamedUserDatas uses.
    return DbUserData.getInstance(id);
  }

  @Override
  public final Stream<DbUserData> getAllNamedUserDatas() {
    // getAllUsers runs when this method is called, but the DbUserData wrappers are built only as
    // the returned stream is consumed, and each one logs and creates its own property cache. An
    // empty user list yields an empty stream.
    return DbEngine
        .getRepositoryQueryManager(this.journalInfo)
        .getUserManager()
        .getAllUsers()
        .stream()
        .map(DbUserData::fromJpaUser);
  }

  @Override
  public final void setPropertiesForNewUser(final NewUserRecord record, final Void v) {
    throw new NotQuiteImplementedException();
  }

  @Override
  public final void changePropertiesForExistingUser(final UserSettingsChangeRecord record, final Void v) {
    throw new NotQuiteImplementedException();
  }


  @Override
  protected Stream<ScoredResult<DataWithAtom<DbUserData, User_>>> findNormal(final UserDataQuery query) {
    throw new NotQuiteImplementedException();
  }

  public final void clearCache() {
  }

  @Override
  public final void performStorageMigrations() throws CannotInitializeException {
  }

  @Override
  public final void performPropertyMigrations(final double lastRunWith) {
  }

  @Override
  protected void applyShareableChanges(final DbUserData data, final UserSettingsChangeRecord record, final Void auxiliary)
      throws IOException, UnsupportedOperationException {
    throw new NotQuiteImplementedException();
  }
}
