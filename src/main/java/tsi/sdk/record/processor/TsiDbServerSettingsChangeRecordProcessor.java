/*
 * Applies server-wide settings changes for the TSI store. save wraps save_, which hands the record
 * and admin record to the local server data service, and any IOException becomes a
 * SettingsChangeException. Because the target is the Server_ singleton, validation is empty. There
 * are no special events, so only per-property notifications go out, through the server manager's
 * event manager.
 */
package tsi.sdk.record.processor;

import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.event.ServerEventManager;
import core.traction.journal.atom.data.LocalServerDataService;
import core.traction.journal.record.ServerSettingsChangeRecord;

import java.io.IOException;

import tsi.admin.AdminRecord;
import tsi.admin.NoDbManager;
import tsi.admin.TsiDbJournalInfo;
import tsi.sdk.Server_;

public class TsiDbServerSettingsChangeRecordProcessor extends TsiDbSettingsChangeRecordProcessor<ServerSettingsChangeRecord, Server_> {

    public TsiDbServerSettingsChangeRecordProcessor(ServerSettingsChangeRecord record, TsiDbJournalInfo journalInfo) {
        super(record, journalInfo);
    }

    @Override
    protected final void save(AdminRecord adminRec) throws IOException, SettingsChangeException {
        try {
            save_(adminRec);

        } catch (IOException e) {
            throw SettingsChangeException.fromException(e);
        }
    }

    @Override
    protected final void validateTarget() throws SettingsChangeException {
        // the target is always Server_.getInstance()
    }

    private final void save_(AdminRecord adminRec) throws IOException {
        Debug.records.println("[TsiJournalSettingsChangeRecordProcessor] Saving journal properties.");
        // Fills adminRec only; the shared base writes it afterwards and then notifies listeners.
        LocalServerDataService.getInstance().changePropertiesForExistingServer(record, adminRec);
    }

    @Override
    protected final void safeFireSpecialEvents() {
        // there are none
    }

    @Override
    protected final ServerEventManager<NoDbManager> getEventManager() {
        return journalInfo.admin().getServerManager().events();
    }

    @Override
    protected final Server_ getAtomTarget() {
        // Every record resolves to the same singleton, whatever it names as target.
        return Server_.getInstance();
    }
}
