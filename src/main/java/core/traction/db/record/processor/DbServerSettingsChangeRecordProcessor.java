/*
 * Processes server settings change records by checking the server uuid and loading the JpaServer
 * by that uuid. modifyJpaObject only logs, so stored settings change only through the base class's
 * property updater, which applies the record's settings map. Property events go through the server
 * manager's event manager, and the target atom is the Server_ singleton.
 */
package core.traction.db.record.processor;

import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.jpa.JpaServer;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.admin.event.AdminEventManager;
import core.traction.journal.record.ServerSettingsChangeRecord;

import tsi.sdk.Server_;

public final class DbServerSettingsChangeRecordProcessor
  extends DbSettingsChangeRecordProcessor<ServerSettingsChangeRecord, Server_, JpaServer> {
  public DbServerSettingsChangeRecordProcessor(final ServerSettingsChangeRecord record,
    final DbJournalInfo journalInfo) {
    super(record, journalInfo);
  }

  @Override
  protected final void validateTarget() throws SettingsChangeException {
    // Only the uuid is required; a record with no settings map passes validation.
    if (record.serverUuid == null) {
      throw new SettingsChangeException("ServerSettingsChangeRecord must specify a serverId that indicates " +
        "an identifier for the server configuration whose settings are to be changed.");
    }
  }

  @Override
  protected final void saveTargetUuid() {
    // nothing to save for the server
  }

  @Override
  protected final RepositoryManager getRepositoryManager() {
    // not supported for server settings
    throw new NotQuiteImplementedException();
  }

  @Override
  protected final JpaServer getJpaObject() {
    // Uses the base class's rm, which comes from the journal info, not from getRepositoryManager.
    return rm.getServer(record.serverUuid);
  }

  @Override
  protected final void modifyJpaObject() {
    Debug.records.println("[DbServerSettingsChangeRecordProcessor] Persisting ServerInfo via JpaServer id = ",
      candidateJpaObj.getObjectId());
  }

  @Override
  protected final void onUpdate() throws SettingsChangeException {
    throw new NotQuiteImplementedException();
  }

  @Override
  protected final AdminEventManager<RepositoryManager, Server_> getAdminEventManager() {
    return journalInfo.admin().getServerManager().events();
  }

  @Override
  public final Server_ getAtomTarget() {
    return Server_.getInstance();
  }
}
