/*
 * Serves TsiDb journal data through a caching service whose loader builds one TsiDbJournalData per
 * TsiDbJournalInfo. A single instance is created eagerly and registers itself on the ServerAdmin
 * event bus while it is being constructed, so cache-clear events reach it from then on. Settings
 * changes go to the data of the admin record's target journal, or of the current journal when no
 * target is set. Saving new journal data throws NotQuiteImplementedException.
 */
package tsi.atom.data;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.NotQuiteImplementedException;

import core.traction.journal.atom.data.CachingJournalDataService;
import core.traction.journal.atom.data.JournalDataServiceCachesClearedEvent;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.JournalSettingsChangeRecord;

import java.io.IOException;

import tsi.admin.AdminRecord;
import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;

/**
 * The JournalDataService for TsiDb-type journals.
 */
public class TsiDbJournalDataService extends
                                     CachingJournalDataService<TsiDbJournalInfo, TsiDbJournalData, AdminRecord> {
    //-----------------------------------------------------------------------------

    // Singleton instance.
    private static final TsiDbJournalDataService instance = new TsiDbJournalDataService();

    public static final TsiDbJournalDataService getInstance() {
        return instance;
    }

    //-----------------------------------------------------------------------------

    private TsiDbJournalDataService() {
        // The loader's TsiDbJournalData picks a current-journal or other-journal property adapter
        // when it is constructed.
        super(TsiDbJournalData.getCacheLoader());

        // Listen to server admin events:
        ServerAdmin.events.register(this);
    }

    /** Whenever this event is posted, clear the cached objects of all cached journal data. */
    @Subscribe
    public final void handleJournalDataServiceCacheClearEvent(final JournalDataServiceCachesClearedEvent event) {
        // Only the property caches inside each cached TsiDbJournalData are cleared; the entries
        // stay cached, so their stored display names are not recomputed.
        for (final TsiDbJournalData journalData : this.getAllCachedJournalDatas()) {
            journalData.clearCachedObjects();
        }
    }

    //-----------------------------------------------------------------------------

    @Override
    public final void changePropertiesForExistingJournal(final JournalSettingsChangeRecord record, final AdminRecord adminRec)
            throws IOException {
        TsiDbJournalInfo journalInfo =  adminRec.getTargetJournal();

        // A null target means the change applies to the current journal.
        if (journalInfo == null) {
            journalInfo = TsiDbAdminFactory.getCurrentTsiDbJournalInfo();
        }
        // The journal data splits the settings into journaled and db.properties changes; journaled
        // changes on a journal other than the current one throw UnsupportedOperationException.
        getJournalData(journalInfo).applyChanges(record, adminRec);
    }

    /** {@inheritDoc} */
    @Override
    public final TsiDbJournalData saveNewJournalData(final JournalCreationRecord record, final AdminRecord adminRec)
            throws IOException {
        throw new NotQuiteImplementedException();
    }
}
