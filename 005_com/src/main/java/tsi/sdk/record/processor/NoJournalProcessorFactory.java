/*
 * Serves journals of type NoJournalInfo, where the only supported record is a server settings
 * change; every other processor getter throws UnsupportedOperationException. The nested
 * ServerSettingsChangeRecordProcessor leaves all transaction hooks empty and does its work in
 * saveSettingChanges. That method saves the record through LocalServerDataService and stores a
 * timestamp only after the save succeeds. It then fires property-change notifications when
 * journalInfo is non-null. getRecordLogger returns null, and getSingleTransactionWrapper wraps any
 * processor collection in a TsiDbSingleTransactionRecordProcessor.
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
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

import tsi.admin.NoDbManager;
import tsi.admin.NoJournalInfo;
import tsi.sdk.JournalRequest_;
import tsi.sdk.Server_;

public final class NoJournalProcessorFactory extends AbstractProcessorFactory<NoJournalInfo> implements ProcessorFactory<NoJournalInfo> {
    /**
     * The journalInfo handed to super is the same object later passed to each server settings
     * processor built in getServerSettingsChangeRecordProcessor.
     */
    public NoJournalProcessorFactory (NoJournalInfo journalInfo) {
        super(journalInfo);
    }

    @Override
    public final EntryRecordProcessor<NewContentEntryRecord, NoJournalInfo> getArticleRecordProcessor (NewContentEntryRecord r, JournalRequest_ jreq) {
        // Entry-level records have no handler for this journal type, so asking for one fails at
        // once instead of returning null.
        throw new UnsupportedOperationException();
    }

    @Override
    public final EntryRecordProcessor<ContentEntryEditRecord, NoJournalInfo> getEditRecordProcessor (ContentEntryEditRecord r, JournalRequest_ jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final EntryRecordProcessor<StatusChangeRecord, NoJournalInfo> getStatusChangeRecordProcessor (StatusChangeRecord r, JournalRequest_ jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final EntryRecordProcessor<ErasureRecord, NoJournalInfo> getErasureRecordProcessor (ErasureRecord r, JournalRequest_ jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final EntryRecordProcessor<SingleReclassifyRecord, NoJournalInfo> getSingleReclassifyRecordProcessor (SingleReclassifyRecord r, JournalRequest_ jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final EntryRecordProcessor<MultiReclassifyRecord, NoJournalInfo> getMultiReclassifyRecordProcessor (MultiReclassifyRecord r, JournalRequest_ jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final NewProjectRecordProcessor<NoJournalInfo> getNewProjectRecordProcessor (NewProjectRecord r, JournalRequest_ jreq) {
        // Project and user creation are unsupported here in the same way.
        throw new UnsupportedOperationException();
    }

    @Override
    public final NewUserRecordProcessor<NoJournalInfo> getNewUserRecordProcessor (NewUserRecord r, JournalRequest_ jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final SettingsChangeRecordProcessor<UserSettingsChangeRecord,NoJournalInfo> getUserSettingsChangeRecordProcessor (UserSettingsChangeRecord r) {
        // Only server-level settings are handled by this factory; user, project and journal
        // settings changes all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public final SettingsChangeRecordProcessor<ProjectSettingsChangeRecord,NoJournalInfo> getProjectSettingsChangeRecordProcessor (ProjectSettingsChangeRecord r) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final SettingsChangeRecordProcessor<JournalSettingsChangeRecord,NoJournalInfo> getJournalSettingsChangeRecordProcessor (JournalSettingsChangeRecord r) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final SettingsChangeRecordProcessor<ServerSettingsChangeRecord,NoJournalInfo> getServerSettingsChangeRecordProcessor (ServerSettingsChangeRecord r) {
        // A new processor is built for each record, all sharing this factory's journalInfo.
        return new ServerSettingsChangeRecordProcessor(r, journalInfo);
    }

    @Override
    public final LabelNameManagementRecordProcessor<NoJournalInfo> getLabelNameManagementRecordProcessor (LabelNameManagementRecord r) {
        // Label management, project deletion and entry moves are unsupported here.
        throw new UnsupportedOperationException();
    }

    @Override
    public final ProjectDeletionRecordProcessor<NoJournalInfo> getProjectDeletionRecordProcessor (ProjectDeletionRecord r) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final MoveEntriesRecordProcessor<NoJournalInfo> getMoveEntriesRecordProcessor (MoveEntriesRecord r) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final RecordLogger getRecordLogger () {
        // There is no record logger for this journal type, so a caller that feeds this result into
        // getSingleTransactionWrapper passes a null logger.
        return null;
    }

    @Override
    public final <R extends JournalRecord> SingleTransactionRecordProcessor<R, NoJournalInfo> getSingleTransactionWrapper (
            Collection<RecordProcessor<R, NoJournalInfo>> processors,
            RecordLogger logger
    ) {
        // The wrapper type does not depend on R; every record type gets the same TsiDb
        // single-transaction wrapper.
        return new TsiDbSingleTransactionRecordProcessor<R>(processors, logger);
    }

    /**
     * Applies one server settings change record; validation, transaction and pre/post hooks are
     * deliberately empty, so all effects happen inside saveSettingChanges.
     */
    private static final class ServerSettingsChangeRecordProcessor extends SettingsChangeRecordProcessor<ServerSettingsChangeRecord, NoJournalInfo> {
        /**
         * Null until a save succeeds, so getSuccessfulProcessingDate reports null for a processor
         * whose save threw or never ran.
         */
        private Date time;

        public ServerSettingsChangeRecordProcessor (ServerSettingsChangeRecord r, NoJournalInfo j) {
            super(r, j);
        }

        //==========================================================================================
        //
        // Empty methods.
        //
        //==========================================================================================

        @Override
        protected final void validateTarget () {
        }

        @Override
        protected final void saveTargetUuid () {
        }

        @Override
        protected final void preProcess () {
        }

        @Override
        protected final void beginTransaction () {
        }

        @Override
        protected final void endTransaction () {
        }

        @Override
        protected final void onEndTransaction () {
        }

        @Override
        protected final void cancelTransaction () {
        }

        @Override
        protected final void postProcess () {
        }

        @Override
        protected final Date getSuccessfulProcessingDate () {
            return time;
        }

        //==========================================================================================
        //
        // Saving settings.
        //
        //==========================================================================================

        @Override
        protected void saveSettingChanges () throws SettingsChangeException {
            // The timestamp is taken before saving but copied into time only after save returns,
            // so a failed save leaves time as it was.
            Date candidateTime = new Date();
            try {
                this.save();
            } catch (IOException e) {
                // An IOException from the save is rethrown as a SettingsChangeException, which
                // skips both the timestamp update and the notifications below.
                throw SettingsChangeException.fromException(e);
            }
            time = candidateTime;
            // Notifications are sent only after the change has been saved and time has been set.
            safeNotifyAllPropertyChanges();
        }

        private final void save () throws IOException {
            Debug.records.println("[ServerSettingsChangeRecordProcessor] Saving server properties.");
            // The whole record is handed over with null as the second argument; this call is where
            // the settings are actually persisted.
            LocalServerDataService.getInstance().changePropertiesForExistingServer(record, null);
        }

        private final void safeNotifyAllPropertyChanges () {
            // Without a journalInfo there is no server manager to get events from, so notification
            // is skipped while the saved change stands.
            if ( journalInfo != null ) {
                // A null settingsChanges map is replaced by an empty map, so the notifier never
                // receives null; the raw Map cast bridges the generic type of that field.
                SafePropertyChangeNotificationManager<NoDbManager, Server_> propChangeNotifier = new SafePropertyChangeNotificationManager<NoDbManager, Server_>(
                        null, Server_.getInstance(),
                        (Map) ObjectUtils.defaultIfNull(record.settingsChanges, Collections.emptyMap()),
                        settingsChangeResult(),
                        journalInfo.admin().getServerManager().events()
                );
                // run() is invoked directly on the current thread rather than being handed to
                // another thread.
                propChangeNotifier.run();
            }
        }

    }
}
