/*
 * Gives DB journals one shared server data service whose calls fetch or change nothing, so every
 * caller of getInstance works with the same stateless object.
 */
package core.traction.db.atom.data;

import com.bralatix.sdk.NotQuiteImplementedException;

import core.traction.journal.atom.data.ServerDataService;
import core.traction.journal.record.ServerSettingsChangeRecord;

import java.io.IOException;

/**
 * Singleton stub: the lookups and updates all throw NotQuiteImplementedException, and clearCache
 * does nothing because nothing is held.
 */
public final class DbServerDataService implements ServerDataService<DbServerData, Void> {

  /**
   * Built when the class is initialized, so getInstance needs no locking and never returns null.
   */
  private static final DbServerDataService
  instance = new DbServerDataService();

  public static final DbServerDataService getInstance() {
    return instance;
  }

  public final void clearCache() {
  }

  @Override
  public final DbServerData getServerData() throws IOException {
    // Callers get an unchecked exception here, not an IOException, so no DbServerData is ever
    // handed out.
    throw new NotQuiteImplementedException();
  }

  @Override
  public final DbServerData getServerData(final String id) throws IOException {
    // The id is never read; any value, null included, ends in the same exception.
    throw new NotQuiteImplementedException();
  }

  @Override
  public final void changePropertiesForExistingServer(final ServerSettingsChangeRecord record, final Void auxiliary) throws IOException {
    throw new NotQuiteImplementedException();
  }


}
