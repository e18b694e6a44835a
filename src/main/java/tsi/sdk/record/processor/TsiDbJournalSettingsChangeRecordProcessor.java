package tsi.sdk.record.processor;

import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.event.JournalEventManager;
import core.traction.journal.record.JournalSettingsChangeRecord;

import java.io.IOException;

import tsi.admin.AdminRecord;
import tsi.admin.NoDbManager;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.data.TsiDbJournalDataService;

/**
 * Applies journal settings. The target is the journal this processor works for.
 */
public class TsiDbJournalSettingsChangeRecordProcessor extends TsiDbSettingsChangeRecordProcessor<JournalSettingsChangeRecord, TsiDbJournalInfo> {

    public TsiDbJournalSettingsChangeRecordProcessor(JournalSettingsChangeRecord record, TsiDbJournalInfo journalInfo) {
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
        if (record.journalUuid == null) {
            throw new SettingsChangeException("JournalSettingsChangeRecord must specify a guid that indicates the journal configuration whose settings are to be changed.");
        }
    }

    private final void save_(AdminRecord adminRec) throws IOException {
        Debug.records.println("[TsiDbJournalSettingsChangeRecordProcessor] Saving journal properties.");
        TsiDbJournalDataService.getInstance().changePropertiesForExistingJournal(record, adminRec);
    }

    @Override
    protected final void safeFireSpecialEvents() {
        // there are none
    }

    @Override
    protected final JournalEventManager<NoDbManager, TsiDbJournalInfo> getEventManager() {
        return journalInfo.admin().getJournalManager().events();
    }

    @Override
    protected final TsiDbJournalInfo getAtomTarget() {
        return journalInfo;
    }
}
