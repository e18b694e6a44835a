/*
 * Builds the database-backed processor for each kind of journal record. Factories come only from
 * createInstance because the constructor is private, and each factory passes its single
 * DbJournalInfo to every processor it builds. Processors are created anew on each call and never
 * cached. The content-entry, new-project and new-user processors also take the JournalRequest_,
 * while the settings, label-name and project-deletion processors take only the record and the
 * journal info. getSingleTransactionWrapper combines already-built processors and a logger into a
 * DbSingleTransactionRecordProcessor.
 */
package core.traction.db.record.processor;

import com.bralatix.sdk.NotQuiteImplementedException;

import core.traction.db.admin.DbJournalInfo;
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
import core.traction.journal.record.processor.ProjectDeletionRecordProcessor;
import core.traction.journal.record.processor.RecordLogger;
import core.traction.journal.record.processor.RecordProcessor;
import core.traction.journal.record.processor.SettingsChangeRecordProcessor;
import core.traction.journal.record.processor.SingleTransactionRecordProcessor;

import java.util.Collection;

import tsi.sdk.JournalRequest_;

/**
 * <p>Factory which produces the various record processors that are DB-specific.
 * See core.traction.journal.record.processor.* for more information.
 * 
 * <p>Each factory method returns the processor matching the type of the record
 * passed in, i.e. a NewProjectRecord input returns a NewProjectRecordProcessor.
 *
 */
public class DbProcessorFactory extends AbstractProcessorFactory<DbJournalInfo>
{
	/**
	 * Each call yields an independent factory bound to the given journal info.
	 */
	public static final DbProcessorFactory createInstance(DbJournalInfo journalInfo)
	{
		return new DbProcessorFactory(journalInfo);
	}
	
	
	/**
	 * Ctor
	 * 
	 * @param journalInfo the DB journal info
	 */
	private DbProcessorFactory(DbJournalInfo journalInfo)
	{
		// The base class keeps journalInfo, and every factory method below hands that same object
		// to the processor it builds.
		super(journalInfo);
	}

	@Override
	public final EntryRecordProcessor<NewContentEntryRecord, DbJournalInfo> getArticleRecordProcessor(
			NewContentEntryRecord record,
			JournalRequest_ jreq)
	{
		// The request is passed along with the record, as for every content-entry processor in
		// this factory.
		return new DbNewContentRecordProcessor(record, journalInfo, jreq);			
	}

	@Override
	public final EntryRecordProcessor<ContentEntryEditRecord, DbJournalInfo> getEditRecordProcessor(
			ContentEntryEditRecord record,
			JournalRequest_ jreq)
	{
		return new DbEditRecordProcessor(record, journalInfo, jreq);
	}

	@Override
	public final EntryRecordProcessor<StatusChangeRecord, DbJournalInfo> getStatusChangeRecordProcessor(
			StatusChangeRecord record,
			JournalRequest_ jreq)
	{
		return new DbStatusChangeRecordProcessor(record, journalInfo, jreq);
	}

	@Override
	public final EntryRecordProcessor<ErasureRecord, DbJournalInfo> getErasureRecordProcessor(
			ErasureRecord record,
			JournalRequest_ jreq)
	{
		return new DbErasureRecordProcessor(record, journalInfo, jreq);
	}

	@Override
	public final EntryRecordProcessor<SingleReclassifyRecord, DbJournalInfo> getSingleReclassifyRecordProcessor(
			SingleReclassifyRecord record,
			JournalRequest_ jreq)
	{
		return new DbSingleReclassifyRecordProcessor(record, journalInfo, jreq);
	}

	@Override
	public final EntryRecordProcessor<MultiReclassifyRecord, DbJournalInfo> getMultiReclassifyRecordProcessor(
			MultiReclassifyRecord record,
			JournalRequest_ jreq)
	{
		return new DbMultiReclassifyRecordProcessor(record, journalInfo, jreq);
	}

	@Override
	public final NewProjectRecordProcessor<DbJournalInfo> getNewProjectRecordProcessor(
			NewProjectRecord record,
			JournalRequest_ jreq)
	{
		// The new-project processor obtains its own repository manager for this journal info as
		// soon as it is constructed.
		return new DbNewProjectRecordProcessor(record, journalInfo, jreq);
	}

	@Override
	public final NewUserRecordProcessor<DbJournalInfo> getNewUserRecordProcessor(
			NewUserRecord record,
			JournalRequest_ jreq)
	{
		// Unlike the project processor, the new-user processor obtains its repository manager
		// without passing the journal info.
		return new DbNewUserRecordProcessor(record, journalInfo, jreq);
	}


	@Override
	public final SettingsChangeRecordProcessor<UserSettingsChangeRecord, DbJournalInfo> getUserSettingsChangeRecordProcessor(
			UserSettingsChangeRecord record)
	{
		// Settings-change processors receive no JournalRequest_; only the record and the journal
		// info are passed.
		return new DbUserSettingsChangeRecordProcessor(record, journalInfo);
	}

	@Override
	public final SettingsChangeRecordProcessor<ProjectSettingsChangeRecord, DbJournalInfo> getProjectSettingsChangeRecordProcessor(
			ProjectSettingsChangeRecord record)
	{
		return new DbProjectSettingsChangeRecordProcessor(record, journalInfo);
	}

	@Override
	public final SettingsChangeRecordProcessor<JournalSettingsChangeRecord, DbJournalInfo> getJournalSettingsChangeRecordProcessor(
			JournalSettingsChangeRecord record)
	{
		return new DbJournalSettingsChangeRecordProcessor(record, journalInfo);
	}

	@Override
	public final SettingsChangeRecordProcessor<ServerSettingsChangeRecord, DbJournalInfo> getServerSettingsChangeRecordProcessor(
			ServerSettingsChangeRecord record)
	{
		return new DbServerSettingsChangeRecordProcessor(record, journalInfo);
	}

	@Override
	public final LabelNameManagementRecordProcessor<DbJournalInfo> getLabelNameManagementRecordProcessor(
			LabelNameManagementRecord record)
	{
		// Label-name management likewise needs only the record and the journal info.
		return new DbLabelNameManagementRecordProcessor(record, journalInfo);
	}

	@Override
	public final ProjectDeletionRecordProcessor<DbJournalInfo> getProjectDeletionRecordProcessor(
			ProjectDeletionRecord record)
	{
		// The deletion processor already resolves its target project by ID while being
		// constructed, before any of its transaction hooks run.
		return new DbProjectDeletionRecordProcessor(record, journalInfo);
	}

	@Override
	public final MoveEntriesRecordProcessor<DbJournalInfo> getMoveEntriesRecordProcessor(
			MoveEntriesRecord record)
	{
		throw new NotQuiteImplementedException();
	}

	@Override
	public final RecordLogger getRecordLogger()
	{
		// A new logger is created on every call, so callers of this factory never share a logger
		// instance.
		return new DbRecordLogger();
	}

	/**
	 * 
	 * @return The collection processor
	 */
	@Override
	public final <R extends JournalRecord> SingleTransactionRecordProcessor<R, DbJournalInfo> 
		getSingleTransactionWrapper(
			Collection<RecordProcessor<R,DbJournalInfo>> processors,
			RecordLogger logger)
	{
		// The given processors and logger are wrapped together with this factory's journal info;
		// the type parameter R ties all processors to one record type.
		return new DbSingleTransactionRecordProcessor<R>(processors, logger, journalInfo);
	}
}
