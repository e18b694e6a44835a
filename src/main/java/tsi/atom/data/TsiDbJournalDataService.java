/*
 * Provides one shared journal-data service that caches TsiDbJournalData per journal info through
 * the loader from TsiDbJournalData. On construction it registers with the engine event bus, so
 * cache-clear events reach it. Settings changes go to the journal data of the admin record's
 * target journal, or the current journal when there is no target.
 */
package tsi.atom.data;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.NotQuiteImplementedException;

import core.traction.Engine;
import core.traction.journal.atom.data.CachingJournalDataService;
import core.traction.journal.atom.data.JournalDataServiceCachesClearedEvent;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.JournalSettingsChangeRecord;

import java.io.IOException;

import tsi.admin.AdminRecord;
import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;

public class TsiDbJournalDataService extends CachingJournalDataService<TsiDbJournalInfo, TsiDbJournalData, AdminRecord> {

  private static final TsiDbJournalDataService instance = new TsiDbJournalDataService();

  public static final TsiDbJournalDataService getInstance() {
    return instance;
  }

  private TsiDbJournalDataService() {
    super(TsiDbJournalData.getCacheLoader());

    // Registering in the constructor means the singleton receives events as soon as the class is
    // initialized.
    Engine.events.register(this);
  }

  @Subscribe
  public final void handleJournalDataServiceCacheClearEvent(JournalDataServiceCachesClearedEvent journalDataServiceCachesClearedEvent) {
    // Only the property caches inside each cached journal data are cleared; the journal data
    // objects themselves stay in the service cache.
    for (TsiDbJournalData journalData : getAllCachedJournalDatas()) {
      journalData.clearCachedObjects();
    }
  }

  @Override
  public final void changePropertiesForExistingJournal(JournalSettingsChangeRecord journalChangeRec, AdminRecord tsiDbAdminRec) throws IOException {

    TsiDbJournalInfo journalInfo = tsiDbAdminRec.getTargetJournal();
    if (journalInfo == null) {
      // no target journal given, so fall back to the current journal.
      journalInfo = TsiDbAdminFactory.getCurrentTsiDbJournalInfo();
    }

    // applyChanges splits the changes into journaled and db.properties parts; for a journal that
    // is neither in use nor being created, any journaled change throws
    // UnsupportedOperationException.
    getJournalData(journalInfo).applyChanges(journalChangeRec, tsiDbAdminRec);
  }

  @Override
  public final TsiDbJournalData saveNewJournalData(JournalCreationRecord newJournalRec, AdminRecord tsiDbAdminRec) throws IOException {

    throw new NotQuiteImplementedException();
  }

}
