/*
 * Base for processors that store a settings change record on a JPA object inside a repository
 * transaction. saveSettingChanges fixes the order: the subclass loads the candidate object,
 * initUpdater queues the record's settings into a DbPropertyUpdater, the subclass edits fields in
 * modifyJpaObject, update merges and notifies (or does a plain update), properties are logged, and
 * the subclass runs onUpdate. Transaction hooks map onto rm, and onEndTransaction promotes the
 * candidate to jpaObj, which getJpaObjectId and getSuccessfulProcessingDate read.
 */
package core.traction.db.record.processor;

import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.admin.DbPropertyUpdater;
import core.traction.db.jpa.JpaTractionObject;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.admin.event.AdminEventManager;
import core.traction.journal.admin.event.PropertyChangeTracker;
import core.traction.journal.record.SettingsChangeRecord;
import core.traction.journal.record.processor.SettingsChangeRecordProcessor;

import java.util.Date;
import java.util.Map;

public abstract class DbSettingsChangeRecordProcessor<S extends SettingsChangeRecord, T, J extends JpaTractionObject>
  extends SettingsChangeRecordProcessor<S, DbJournalInfo> {
  protected final RepositoryManager rm;
  /**
   * Null until onEndTransaction runs, so its readers must not be called before that.
   */
  private J jpaObj; // the last successfully persisted object

  protected J candidateJpaObj; // the JPA object being modified

  /**
   * Property updater for {@link #candidateJpaObj J candidate jpaObject}
   */
  protected DbPropertyUpdater<J, T> updater;

  public DbSettingsChangeRecordProcessor(final S record, final DbJournalInfo journalInfo) {
    super(record, journalInfo);

    // Resolved from the journal info; getRepositoryManager instead returns the engine's default
    // manager.
    rm = DbEngine.getRepositoryTransactionManager(journalInfo);
  }

  protected abstract T getAtomTarget();

  protected Date getSuccessfulProcessingDate() {
    return jpaObj.getRecordTime();
  }

  @Override
  protected void beginTransaction() {
    rm.startTransaction();
  }

  @Override
  protected void endTransaction() {
    rm.commitTransaction();
  }

  @Override
  protected void onEndTransaction() {
    jpaObj = candidateJpaObj; // our candidateJpaObj has been sucessfully persisted to the DB
  }

  @Override
  protected void cancelTransaction() {
    rm.cancelTransaction();
  }

  protected RepositoryManager getRepositoryManager() {
    return DbEngine.getRepositoryTransactionManager();
  }

  @Override
  protected final void preProcess() throws Exception {
    // default - no pre-processing necessary.
  }

  @Override
  protected void postProcess() {
    // default - no additional post-processing.
  }

  @Override
  protected final void saveSettingChanges() throws SettingsChangeException {
    // The loaded object is later replaced by whatever update() returns, so subclasses must read
    // candidateJpaObj afresh after update.
    candidateJpaObj = getJpaObject();
    initUpdater();
    modifyJpaObject();
    update();
    dumpJpaObjectProps();
    onUpdate();
  }

  protected abstract J getJpaObject();

  private final void initUpdater() {
    // Built at most once per processing run and only when the record has a settings map; without
    // one, update() falls back to a plain updateObject with no property tracking.
    if (updater == null && record.settingsChanges != null) {
      final AdminEventManager<RepositoryManager, T> aem = getAdminEventManager();
      // A subclass returning a null event manager gets an updater with no change tracker.
      final PropertyChangeTracker<RepositoryManager, T> tracker = (aem == null) ? null // no tracking
        : new PropertyChangeTracker<RepositoryManager, T>(aem);
      updater = new DbPropertyUpdater<J, T>(candidateJpaObj, tracker);
      for (final Map.Entry<String, String> changedSetting : record.settingsChanges.entrySet()) {
        updater.putProperty(changedSetting.getKey(), changedSetting.getValue());
      }
      // With existing properties {a, b} and changes {a}, b is set to null, which erases it.
      if (record.clearUnchanged) { // 'erase' any old settings not included in new settings maps
        for (final String existingPropName : updater.getPropertyNames()) {
          if (!record.settingsChanges.containsKey(existingPropName)) {
            updater.putProperty(existingPropName, null);
          }
        }
      }
    }
  }

  protected abstract void modifyJpaObject();

  private final void update() {
    if (updater != null) {
      // The merged object replaces the candidate, and the updater is cleared so a later call
      // builds a new one.
      candidateJpaObj = updater.mergeUpdateNotify(rm, getAtomTarget());
      Debug.records.println("[DbSettingsChangeRecordProcessor] Merge / update / notify");
      updater = null;
    } else {
      Debug.records.println("[DbSettingsChangeRecordProcessor] Just update");
      candidateJpaObj = rm.updateObject(candidateJpaObj);
    }
  }

  private final void dumpJpaObjectProps() {
    // Property iteration only happens when record debugging is on.
    if (Debug.records.enabled()) {
      Debug.records.println("[DbSettingsChangeRecordProcessor] writing properties for ",
        candidateJpaObj.getClass().getName(), ", object ID=", candidateJpaObj.getObjectId(), ":");
      for (final String pn : candidateJpaObj.getPropertyNames()) {
        final String pv = candidateJpaObj.getProperty(pn);
        Debug.records.println("[DbSettingsChangeRecordProcessor] Storing ", pn, " => ",
          pv == null ? "(null)" : "'" + pv + "'");
      }
    }
  }

  /**
   * Called after {@link #update}
   */
  protected void onUpdate() throws SettingsChangeException {
    // default - no additional handling of update.
  }

  protected abstract AdminEventManager<RepositoryManager, T> getAdminEventManager();

  protected final String getJpaObjectId() {
    return jpaObj.getObjectId();
  }
}
