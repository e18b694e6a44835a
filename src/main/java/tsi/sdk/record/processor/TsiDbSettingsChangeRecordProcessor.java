/*
 * Shared base for TSI settings-change processors. saveSettingChanges lets the subclass fill a
 * per-processor admin record through save, then writes it under the acting user's id with a
 * timestamp. Only then does it record the time and notify listeners: first the subclass's special
 * events, then per-property change notifications against getAtomTarget through getEventManager.
 * The transaction hooks are empty, so nothing is rolled back at this level.
 */
package tsi.sdk.record.processor;

import com.bralatix.sdk.admin.SettingsChangeException;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.journal.admin.event.AdminEventManager;
import core.traction.journal.record.SettingsChangeRecord;
import core.traction.journal.record.processor.SafePropertyChangeNotificationManager;
import core.traction.journal.record.processor.SettingsChangeRecordProcessor;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import tsi.admin.AdminRecord;
import tsi.admin.NoDbManager;
import tsi.admin.TsiDbJournalInfo;
import tsi.admin.TsiDbManager;

public abstract class TsiDbSettingsChangeRecordProcessor<S extends SettingsChangeRecord, T> extends SettingsChangeRecordProcessor<S, TsiDbJournalInfo> {

    private Date time;
    /**
     * One admin record per processor, filled by the subclass's save and written once by
     * saveSettingChanges.
     */
    private final AdminRecord adminRec = new AdminRecord();

    public TsiDbSettingsChangeRecordProcessor(S record, TsiDbJournalInfo journalInfo) {
        super(record, journalInfo);
    }

    @Override
    protected final Date getSuccessfulProcessingDate() {
        return time;
    }

    @Override
    protected final void beginTransaction() {
        // nothing to do
    }

    @Override
    protected final void endTransaction() {
        // nothing to do
    }

    @Override
    protected final void onEndTransaction() {
        // nothing to do
    }

    @Override
    protected final void cancelTransaction() {
        // nothing to do
    }

    @Override
    protected void preProcess() throws Exception {
        // nothing to do
    }

    @Override
    protected void postProcess() {
        // nothing to do
    }

    @Override
    protected final void saveSettingChanges() throws SettingsChangeException {
        // The timestamp is taken before saving so that the written record and
        // getSuccessfulProcessingDate carry the same value.
        Date candidateTime = new Date();

        try {
            save(adminRec);
            TsiDbManager.writeAdminRecord(record.user.id, adminRec, candidateTime);
        } catch (IOException e) {
            // A failure in save or in the write aborts here; time stays null and no listener is
            // notified.
            throw SettingsChangeException.fromException(e);
        }

        time = candidateTime;

        // Notification runs only after a successful write, so listeners never hear of unsaved
        // changes.
        safeNotifyAllPropertyChanges();
    }

    protected abstract AdminEventManager<NoDbManager, T> getEventManager();

    protected abstract void save(AdminRecord adminRec) throws IOException, SettingsChangeException;

    @Override
    protected final void saveTargetUuid() {
        // nothing to do
    }

    private final void safeNotifyAllPropertyChanges() {
        // Special events such as a project's active-state change go out before the generic
        // property notifications.
        safeFireSpecialEvents();

        SafePropertyChangeNotificationManager<NoDbManager, T> propChangeNotifier = new SafePropertyChangeNotificationManager<NoDbManager, T>(
                null
                , getAtomTarget()
                , (Map) ObjectsUtil.defaultIfNull(record.settingsChanges, Collections::emptyMap)
                , settingsChangeResult()
                , getEventManager()
        );

        propChangeNotifier.run();
    }

    protected abstract void safeFireSpecialEvents();

    protected abstract T getAtomTarget();
}
