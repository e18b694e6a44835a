/*
 * Supplies record processors for a NoJournalInfo journal, where only server settings changes are
 * processed. Every getter for another record-type processor throws UnsupportedOperationException.
 * The record logger is null, and the single-transaction wrapper is a
 * TsiDbSingleTransactionRecordProcessor. A server settings change record becomes the nested
 * processor, which saves the changed properties through the LocalServerDataService singleton. On
 * success it stamps the time and notifies the server manager's listeners through
 * SafePropertyChangeNotificationManager. Its transaction, validation and pre/post hooks are empty,
 * so the save and the notification are all the work it does.
 */
package tsi.sdk.record.processor;

import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.data.LocalServerDataService;
import core.traction.journal.record.ContentEntryEditRecord;
import core.traction.journal.record.ErasureRecord;
import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.JournalSettingsChangeRecord;
import core.traction.journal.record.LabelNameManagementRecord;
import core.traction.journal.record.MoveEntriesRecord;
import core.traction.journal.record.MultiReclassifyRecord;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.journal.record.NewProjectRecord;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.ProjectDeletionRecord;
import core.traction.journal.record.ProjectSettingsChangeRecord;
import core.traction.journal.record.ServerSettingsChangeRecord;
import core.traction.journal.record.SingleReclassifyRecord;
import core.traction.journal.record.StatusChangeRecord;
import core.traction.journal.record.UserSettingsChangeRecord;
import core.traction.journal.record.processor.AbstractProcessorFactory;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.journal.record.processor.LabelNameManagementRecordProcessor;
import core.traction.journal.record.processor.MoveEntriesRecordProcessor;
import core.traction.journal.record.processor.NewProjectRecordProcessor;
import core.traction.journal.record.processor.NewUserRecordProcessor;
import core.traction.journal.record.processor.ProcessorFactory;
import core.traction.journal.record.processor.ProjectDeletionRecordProcessor;
import core.traction.journal.record.processor.RecordLogger;
import core.traction.journal.record.processor.RecordProcessor;
import core.traction.journal.record.processor.SafePropertyChangeNotificationManager;
import core.traction.journal.record.processor.SettingsChangeRecordProcessor;
import core.traction.journal.record.processor.SingleTransactionRecordProcessor;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;

import tsi.admin.NoDbManager;
import tsi.admin.NoJournalInfo;
import tsi.sdk.JournalRequest_;
import tsi.sdk.Server_;

/**
 * A caller asking for any record type other than a server settings change gets an
 * UnsupportedOperationException from the getter, before any processor is built.
 */
public final class NoJournalProcessorFactory extends AbstractProcessorFactory<NoJournalInfo> implements ProcessorFactory<NoJournalInfo> {
    public NoJournalProcessorFactory(NoJournalInfo journalInfo) {
        super(journalInfo);
    }

    @Override
    public final EntryRecordProcessor<NewContentEntryRecord, NoJournalInfo> getArticleRecordProcessor(
            NewContentEntryRecord record, JournalRequest_ jreq) {
        // Content entries are not handled here. This getter, like the other throwing ones below,
        // fails at lookup and has no side effect.
        throw new UnsupportedOperationException();
    }

    @Override
    public final EntryRecordProcessor<ContentEntryEditRecord, NoJournalInfo> getEditRecordProcessor(
            ContentEntryEditRecord record, JournalRequest_ jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final EntryRecordProcessor<StatusChangeRecord, NoJournalInfo> getStatusChangeRecordProcessor(
            StatusChangeRecord record, JournalRequest_ jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final EntryRecordProcessor<ErasureRecord, NoJournalInfo> getErasureRecordProcessor(
            ErasureRecord record, JournalRequest_ jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final EntryRecordProcessor<SingleReclassifyRecord, NoJournalInfo> getSingleReclassifyRecordProcessor(
            SingleReclassifyRecord record, JournalRequest_ jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final EntryRecordProcessor<MultiReclassifyRecord, NoJournalInfo> getMultiReclassifyRecordProcessor(
            MultiReclassifyRecord record, JournalRequest_ jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final NewProjectRecordProcessor<NoJournalInfo> getNewProjectRecordProcessor(NewProjectRecord record, JournalRequest_ jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final NewUserRecordProcessor<NoJournalInfo> getNewUserRecordProcessor(NewUserRecord record, JournalRequest_ jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final SettingsChangeRecordProcessor<UserSettingsChangeRecord, NoJournalInfo> getUserSettingsChangeRecordProcessor(UserSettingsChangeRecord record) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final SettingsChangeRecordProcessor<ProjectSettingsChangeRecord, NoJournalInfo> getProjectSettingsChangeRecordProcessor(ProjectSettingsChangeRecord record) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final SettingsChangeRecordProcessor<JournalSettingsChangeRecord, NoJournalInfo> getJournalSettingsChangeRecordProcessor(JournalSettingsChangeRecord record) {
        throw new UnsupportedOperationException();
    }

    /**
     * This is the only record-type getter that returns a working processor. The inherited
     * journalInfo is passed as it is, so if it is null the processor later skips its notification
     * step.
     */
    @Override
    public final SettingsChangeRecordProcessor<ServerSettingsChangeRecord, NoJournalInfo> getServerSettingsChangeRecordProcessor(ServerSettingsChangeRecord record) {
        return new ServerSettingsChangeRecordProcessor(record, journalInfo);
    }

    @Override
    public final LabelNameManagementRecordProcessor<NoJournalInfo> getLabelNameManagementRecordProcessor(
            LabelNameManagementRecord record) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final ProjectDeletionRecordProcessor<NoJournalInfo> getProjectDeletionRecordProcessor(ProjectDeletionRecord record) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final MoveEntriesRecordProcessor<NoJournalInfo> getMoveEntriesRecordProcessor(MoveEntriesRecord record) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null, so a caller that takes the logger from here and passes it to
     * getSingleTransactionWrapper gives the wrapper a null logger.
     */
    @Override
    public final RecordLogger getRecordLogger() {
        return null;
    }

    @Override
    public final <R extends JournalRecord> SingleTransactionRecordProcessor<R, NoJournalInfo> getSingleTransactionWrapper(
            Collection<RecordProcessor<R, NoJournalInfo>> processors, RecordLogger logger) {

        // The processors and the logger are forwarded unchanged into one wrapper, even when the
        // logger is null.
        return new TsiDbSingleTransactionRecordProcessor<R, NoJournalInfo>(processors, logger);
    }

    /**
     * Applies a server settings change without the database. saveSettingChanges does all the work,
     * and the transaction hooks below do nothing.
     */
    private final static class ServerSettingsChangeRecordProcessor extends SettingsChangeRecordProcessor<ServerSettingsChangeRecord, NoJournalInfo> {
        /**
         * Set only after a save returns without an IOException. It stays null until then, and
         * getSuccessfulProcessingDate reports that value.
         */
        private Date time;

        public ServerSettingsChangeRecordProcessor(ServerSettingsChangeRecord record, NoJournalInfo journalInfo) {
            super(record, journalInfo);
        }

        @Override
        protected void saveSettingChanges() throws SettingsChangeException {
            // The time is taken before saving, so the recorded date marks the start of a
            // successful save, not its end.
            final Date candidateTime = new Date();
            try {
                save();
            } catch (IOException e) {
                // An IOException is rethrown as SettingsChangeException, which leaves time
                // unchanged and skips the notifications.
                throw SettingsChangeException.fromException(e);
            }
            // Assigned before notifying, so the processing date is already set while the notifier
            // runs.
            time = candidateTime;
            safeNotifyAllPropertyChanges();
        }

        private final void save() throws IOException {
            Debug.records.println("[ServerSettingsChangeRecordProcessor] Saving server properties.");
            // The changed settings travel inside the record itself, and the second argument is
            // passed as null.
            LocalServerDataService.getInstance().changePropertiesForExistingServer(this.record, null);
        }

        private final void safeNotifyAllPropertyChanges() {
            // Without journal info there is no server manager to take the event sink from, so
            // nothing is notified.
            if (journalInfo != null) {
                // A null settingsChanges map is replaced by an empty map, so the notifier sees no
                // changed keys instead of null. The change result comes from the base class, and
                // the event sink comes from journalInfo.admin().getServerManager().
                SafePropertyChangeNotificationManager<NoDbManager, Server_> propChangeNotifier =
                        new SafePropertyChangeNotificationManager<NoDbManager, Server_>(
                                null, Server_.getInstance(), ObjectUtils.getIfNull(record.settingsChanges, Collections.emptyMap()),
                                settingsChangeResult(), journalInfo.admin().getServerManager().events());
                propChangeNotifier.run();
            }
        }

        /**
         * No target is checked and no UUID is kept, because the notification uses the Server_
         * instance directly.
         */
        @Override
        protected final void validateTarget() {}

        @Override
        protected final void saveTargetUuid() {}

        @Override
        protected final void preProcess() {}

        @Override
        protected final void beginTransaction() {} //Server settings changes are not recorded in the database

        @Override
        protected final void endTransaction() {} //Because they never started a transaction.

        /**
         * With no transaction there is nothing to finish, cancel or follow up. If
         * saveSettingChanges throws, only the unset time reflects it.
         */
        @Override
        protected final void onEndTransaction() {}

        @Override
        protected final void cancelTransaction() {}

        @Override
        protected final void postProcess() {}

        /**
         * Null until saveSettingChanges succeeds. After that it is the time captured just before
         * the save.
         */
        @Override
        protected final Date getSuccessfulProcessingDate() {
            return time;
        }
    }
}
