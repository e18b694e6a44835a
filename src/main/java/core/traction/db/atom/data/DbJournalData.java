/*
 * Wraps a DbJournalInfo as journal data whose properties come from the journal's JPA journal
 * properties, read through a PropertyCache that each instance creates for itself. Instances are
 * made only by the CacheLoader from getCacheLoader, which DbJournalDataService uses to fill its
 * cache keyed by journal info. sync invalidates this instance's property cache.
 */
package core.traction.db.atom.data;

import com.google.common.cache.CacheLoader;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropertyCache;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.admin.DbJournalInfo;
import core.traction.journal.atom.data.JournalData;
import core.traction.journal.record.JournalSettingsChangeRecord;

public class DbJournalData extends JournalData<DbJournalInfo> {

  private static final PropertyCache createCache(final DbJournalInfo forJournalInfo) {
    Debug.logInfo(Debug.props, "Creating Property cache for DbJournalData (" + forJournalInfo + ").");
    return PropertyCache.createInstanceValidatingOnRead();
  }

  private final PropertyCache cache;
  private final GetProperty propsWithCache;

  protected DbJournalData(final DbJournalInfo journalInfo) {
    super(journalInfo);

    this.cache = createCache(journalInfo);
    this.propsWithCache = journalInfo.getJpaJournalProperties().withCache(this.cache);
  }

  /**
   * The loader runs the protected constructor on a cache miss, so each distinct DbJournalInfo key
   * has one instance for as long as its entry stays in the calling cache.
   */
  protected static final CacheLoader<DbJournalInfo, DbJournalData> getCacheLoader() {
    return new CacheLoader<DbJournalInfo, DbJournalData>() {
      @Override
      public final DbJournalData load(final DbJournalInfo journalInfo) throws Exception {
        return new DbJournalData(journalInfo);
      }
    };
  }

  @Override
  public final GetProperty getProperties() {
    return this.propsWithCache;
  }

  public void sync() {
    this.cache.invalidateAll();
  }

  protected void applyChanges(final JournalSettingsChangeRecord record) {
  }
}
