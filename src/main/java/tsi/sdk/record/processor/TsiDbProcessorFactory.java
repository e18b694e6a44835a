/*
 * Builds the TSI store's record processors for one journal. Each getter pairs the given record
 * with the journal info passed to createInstance. Entry, new-project and new-user processors also
 * receive the journal request, while settings and label-name processors do not. Project deletion
 * yields null, moving entries throws UnsupportedOperationException and no record logger is
 * supplied, so callers of this factory must be ready for those three cases.
 */
package tsi.sdk.record.processor;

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
import core.traction.journal.record.processor.SettingsChangeRecordProcessor;
import core.traction.journal.record.processor.SingleTransactionRecordProcessor;

import java.util.Collection;

import tsi.admin.TsiDbJournalInfo;
import tsi.sdk.JournalRequest_;

public class TsiDbProcessorFactory extends AbstractProcessorFactory<TsiDbJournalInfo> implements ProcessorFactory<TsiDbJournalInfo> {

    /**
     * The only way to obtain a factory, since the constructor is private. Every processor it makes
     * shares this journalInfo.
     */
    public static final TsiDbProcessorFactory createInstance(TsiDbJournalInfo journalInfo) {
        return new TsiDbProcessorFactory(journalInfo);
    }

    private TsiDbProcessorFactory(TsiDbJournalInfo journalInfo) {
        super(journalInfo);
    }

    @Override
    public final EntryRecordProcessor<NewContentEntryRecord, TsiDbJournalInfo> getArticleRecordProcessor(NewContentEntryRecord record, JournalRequest_ jreq) {
        // Each call returns a fresh processor, so processors hold per-record state such as the
        // admin record and the processing time and are not reused.
        return new TsiDbNewContentRecordProcessor(record, journalInfo, jreq);
    }

    @Override
    public final EntryRecordProcessor<ContentEntryEditRecord, TsiDbJournalInfo> getEditRecordProcessor(ContentEntryEditRecord record, JournalRequest_ jreq) {
        return new TsiDbEditRecordProcessor(record, journalInfo, jreq);
    }

    @Override
    public final EntryRecordProcessor<StatusChangeRecord, TsiDbJournalInfo> getStatusChangeRecordProcessor(StatusChangeRecord record, JournalRequest_ jreq) {
        return new TsiDbStatusChangeRecordProcessor(record, journalInfo, jreq);
    }

    @Override
    public final EntryRecordProcessor<ErasureRecord, TsiDbJournalInfo> getErasureRecordProcessor(ErasureRecord record, JournalRequest_ jreq) {
        return new TsiDbErasureRecordProcessor(record, journalInfo, jreq);
    }

    @Override
    public final EntryRecordProcessor<SingleReclassifyRecord, TsiDbJournalInfo> getSingleReclassifyRecordProcessor(SingleReclassifyRecord record, JournalRequest_ jreq) {
        return new TsiDbSingleReclassifyRecordProcessor(record, journalInfo, jreq);
    }

    @Override
    public final EntryRecordProcessor<MultiReclassifyRecord, TsiDbJournalInfo> getMultiReclassifyRecordProcessor(MultiReclassifyRecord record, JournalRequest_ jreq) {
        return new TsiDbMultiReclassifyRecordProcessor(record, journalInfo, jreq);
    }

    @Override
    public final NewProjectRecordProcessor<TsiDbJournalInfo> getNewProjectRecordProcessor(NewProjectRecord record, JournalRequest_ jreq) {
        // Journal request is passed through so the processor can issue admin commands on behalf of
        // the request.
        return new TsiDbNewProjectRecordProcessor(record, journalInfo, jreq);
    }

    @Override
    public final NewUserRecordProcessor<TsiDbJournalInfo> getNewUserRecordProcessor(NewUserRecord record, JournalRequest_ jreq) {
        // Produces the processor that allocates the new user's id and issues the user+ admin
        // command.
        return new TsiDbNewUserRecordProcessor(record, journalInfo, jreq);
    }

    @Override
    public final SettingsChangeRecordProcessor<UserSettingsChangeRecord, TsiDbJournalInfo> getUserSettingsChangeRecordProcessor(UserSettingsChangeRecord record) {
        // Settings processors are built without a journal request; they write their changes
        // through an admin record instead.
        return new TsiDbUserSettingsChangeRecordProcessor(record, journalInfo);
    }

    @Override
    public final SettingsChangeRecordProcessor<ProjectSettingsChangeRecord, TsiDbJournalInfo> getProjectSettingsChangeRecordProcessor(ProjectSettingsChangeRecord record) {
        return new TsiDbProjectSettingsChangeRecordProcessor(record, journalInfo);
    }

    @Override
    public final SettingsChangeRecordProcessor<JournalSettingsChangeRecord, TsiDbJournalInfo> getJournalSettingsChangeRecordProcessor(JournalSettingsChangeRecord record) {
        return new TsiDbJournalSettingsChangeRecordProcessor(record, journalInfo);
    }

    @Override
    public final SettingsChangeRecordProcessor<ServerSettingsChangeRecord, TsiDbJournalInfo> getServerSettingsChangeRecordProcessor(ServerSettingsChangeRecord record) {
        // The server processor always targets the server singleton, whatever the record names.
        return new TsiDbServerSettingsChangeRecordProcessor(record, journalInfo);
    }

    @Override
    public final LabelNameManagementRecordProcessor<TsiDbJournalInfo> getLabelNameManagementRecordProcessor(LabelNameManagementRecord record) {
        // Like the settings processors, the label-name processor gets no journal request.
        return new TsiDbLabelNameManagementRecordProcessor(record, journalInfo);
    }

    @Override
    public final ProjectDeletionRecordProcessor<TsiDbJournalInfo> getProjectDeletionRecordProcessor(ProjectDeletionRecord record) {
        // project deletion is not supported here
        return null;
    }

    @Override
    public final MoveEntriesRecordProcessor<TsiDbJournalInfo> getMoveEntriesRecordProcessor(MoveEntriesRecord record) {
        // Any request to move entries fails immediately with an unchecked exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public final RecordLogger getRecordLogger() {
        // no record logger for TSI DB
        return null;
    }

    @Override
    public final <R extends JournalRecord> SingleTransactionRecordProcessor<R, TsiDbJournalInfo> getSingleTransactionWrapper(Collection<RecordProcessor<R, TsiDbJournalInfo>> processors, RecordLogger logger) {
        // The wrapper's transaction hooks are empty, so grouping processors here does not make
        // them atomic.
        return new TsiDbSingleTransactionRecordProcessor<>(processors, logger);
    }
}
