/*
 * Keeps one DbJournalData per DbJournalInfo in a single process-wide Guava LoadingCache and routes
 * journal settings changes to the matching entry. getJournalData returns the cached entry or loads
 * a new one. changePropertiesForExistingJournal first resolves a journal id string to a
 * DbJournalInfo through ServerAdmin and then hands the record to that entry. clearCache drops
 * every entry, so the next lookup builds a fresh DbJournalData.
 */
package core.traction.db.atom.data;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.db.admin.DbJournalInfo;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.data.JournalDataService;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.JournalSettingsChangeRecord;

import java.io.IOException;
import java.util.Collections;
import java.util.function.Supplier;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tsi.admin.ServerAdmin;

public class DbJournalDataService implements JournalDataService<DbJournalInfo, DbJournalData, Void> {

  private static final DbJournalDataService instance = new DbJournalDataService();

  public static final DbJournalDataService getInstance() {
    return instance;
  }

  /**
   * No size or expiry limit is set, so entries stay until clearCache runs; recordStats is what
   * makes getCacheStatsProvider report real counts.
   */
  private final LoadingCache<DbJournalInfo,DbJournalData> id2journal = CacheBuilder.newBuilder().recordStats().build(DbJournalData.getCacheLoader());

  private DbJournalDataService() { }

  @Override
  public final DbJournalData getJournalData(final DbJournalInfo journalInfo) throws IOException {
    try {
      return this.id2journal.get(journalInfo);
    } catch (final Exception e) {
      // Guava wraps loader failures, so the deepest cause decides what is thrown. An
      // IllegalStateException inside an UncheckedExecutionException is rethrown as is, and a
      // nested IOException is rethrown as an IOException. Any other checked cause, such as an
      // SQLException inside an ExecutionException, is wrapped in a TractionRuntimeException.
      Throwable rootCause = ExceptionUtils.getRootCause(e);
      if (rootCause == null) {
        rootCause = e;
      }
      if (rootCause instanceof RuntimeException) {
        throw (RuntimeException)rootCause;
      }
      else if (rootCause instanceof IOException) {
        throw (IOException)rootCause;
      }
      throw new TractionRuntimeException(rootCause);
    }
  }

  public final Supplier<CacheStats> getCacheStatsProvider() {
    // The supplier reads the stats when it is called, not when it is created. Counts stay zero
    // unless stats recording is switched on for the cache, and the builder here switches it on.
    return ()->{ return this.id2journal.stats(); };
  }

  public final void clearCache() {
    this.id2journal.invalidateAll();
  }

  @Override
  public final void changePropertiesForExistingJournal(final JournalSettingsChangeRecord record, final Void aux) throws IOException {
    final DbJournalInfo journalInfo = getTargetJournalInfo(record.journalUuid);

    if (journalInfo == null) {
      throw new TractionRuntimeException("Unable to find the journal with ID '" + record.journalUuid + ".");
    }

    this.getJournalData(journalInfo).applyChanges(record);
  }

  @Override
  public final DbJournalData saveNewJournalData(final JournalCreationRecord record, final Void aux) throws IOException {
    throw new NotQuiteImplementedException();
  }

  private static final DbJournalInfo getTargetJournalInfo(final String journalId) {
    // The server's own journal is checked first; the cast requires it to be a DbJournalInfo.
    final DbJournalInfo journalInfo = (DbJournalInfo)ServerAdmin.getJournalInfo();

    if (journalInfo.getJpaJournalId().equals(journalId)) {
      return journalInfo;
    }

    // Otherwise the known databases returned for the set {"db"} are scanned, and the first one
    // whose configured jpa_journal_id equals journalId wins. When none match, null comes back,
    // which changePropertiesForExistingJournal turns into an exception.
    for (final JournalInfo<?> ji : ServerAdmin.getDbList().getKnownDbs(Collections.singleton("db"))) {
      // loadString may hand back its null default when "jpa_journal_id" is not configured; such
      // journals are skipped.
      final String jpaJournalId = SimpleProperties
          .loadString(ji.getJournalConfig().getConfiguration(), "jpa_journal_id", null);
      if (jpaJournalId != null && jpaJournalId.equals(journalId)) {
        return (DbJournalInfo)ji;
      }
    }

    return null;
  }
}
