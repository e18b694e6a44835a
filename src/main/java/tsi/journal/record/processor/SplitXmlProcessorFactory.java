/*
 * Hands out record processors for split-XML journals, one getter per journal record type, through
 * an instance built only by createInstance around a SplitXmlJournalInfo that
 * AbstractProcessorFactory keeps. Every per-record getter and getRecordLogger returns null.
 * getSingleTransactionWrapper is the only method that builds an object: it puts the processors and
 * logger it is given into a new SplitXmlSingleTransactionRecordProcessor.
 */
package tsi.journal.record.processor;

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

import tsi.journal.splitxml.admin.SplitXmlJournalInfo;
import tsi.sdk.JournalRequest_;

public class SplitXmlProcessorFactory extends AbstractProcessorFactory<SplitXmlJournalInfo>  implements ProcessorFactory<SplitXmlJournalInfo> {

	/**
	 * Because the constructor is private, this is the only way to get an instance, and each call
	 * returns a new factory bound to the given journal info.
	 */
	public static final SplitXmlProcessorFactory createInstance(SplitXmlJournalInfo journalInfo) {
		return (new SplitXmlProcessorFactory(journalInfo));
	}
	
	/**
	 * Keeps no state of its own; the journal info is passed to AbstractProcessorFactory.
	 */
	private SplitXmlProcessorFactory(SplitXmlJournalInfo journalInfo) {
		super(journalInfo);
	}

	/**
	 * This getter and the seven after it take the record together with a JournalRequest_; each
	 * returns null, so whoever calls them gets no processor object.
	 */
	@Override
	public final EntryRecordProcessor<NewContentEntryRecord, SplitXmlJournalInfo> getArticleRecordProcessor(NewContentEntryRecord record, JournalRequest_ jreq) {
		return (null); // FIXME
	}

	@Override
	public final EntryRecordProcessor<ContentEntryEditRecord, SplitXmlJournalInfo> getEditRecordProcessor(ContentEntryEditRecord record, JournalRequest_ jreq) {
		return (null); // FIXME
	}
	
	@Override
	public final EntryRecordProcessor<StatusChangeRecord, SplitXmlJournalInfo> getStatusChangeRecordProcessor(StatusChangeRecord record, JournalRequest_ jreq) {
		return (null); // FIXME
	}
	
	@Override
	public final EntryRecordProcessor<ErasureRecord, SplitXmlJournalInfo> getErasureRecordProcessor(ErasureRecord record, JournalRequest_ jreq) {
		return (null); // FIXME
	}
	
	@Override
	public final EntryRecordProcessor<SingleReclassifyRecord, SplitXmlJournalInfo> getSingleReclassifyRecordProcessor(SingleReclassifyRecord record, JournalRequest_ jreq) {
		return (null); // FIXME
	}
	
	@Override
	public final EntryRecordProcessor<MultiReclassifyRecord, SplitXmlJournalInfo> getMultiReclassifyRecordProcessor(MultiReclassifyRecord record, JournalRequest_ jreq) {
		return (null); // FIXME
	}
	
	@Override
	public final NewProjectRecordProcessor<SplitXmlJournalInfo> getNewProjectRecordProcessor(NewProjectRecord record, JournalRequest_ jreq) {
		return (null); // FIXME
	}
	
	@Override
	public final NewUserRecordProcessor<SplitXmlJournalInfo> getNewUserRecordProcessor(NewUserRecord record, JournalRequest_ jreq) {
		return (null); // FIXME
	}
	
	/**
	 * From here on the getters take only the record, with no JournalRequest_, and each returns
	 * null.
	 */
	@Override
	public final SettingsChangeRecordProcessor<UserSettingsChangeRecord, SplitXmlJournalInfo> getUserSettingsChangeRecordProcessor(UserSettingsChangeRecord record) {
		return (null); // TODO
	}
	
	@Override
	public final SettingsChangeRecordProcessor<ProjectSettingsChangeRecord, SplitXmlJournalInfo> getProjectSettingsChangeRecordProcessor(ProjectSettingsChangeRecord record) {
		return (null); // TODO
	}
	
	@Override
	public final SettingsChangeRecordProcessor<JournalSettingsChangeRecord, SplitXmlJournalInfo> getJournalSettingsChangeRecordProcessor(JournalSettingsChangeRecord record) {
		return (null); // TODO
	}
	
	@Override
	public final SettingsChangeRecordProcessor<ServerSettingsChangeRecord, SplitXmlJournalInfo> getServerSettingsChangeRecordProcessor(ServerSettingsChangeRecord record) {
		return (null); // TODO
	}
	
	@Override
	public final LabelNameManagementRecordProcessor<SplitXmlJournalInfo> getLabelNameManagementRecordProcessor(LabelNameManagementRecord record) {
		return (null); // TODO
	}
	
	@Override
	public final ProjectDeletionRecordProcessor<SplitXmlJournalInfo> getProjectDeletionRecordProcessor(ProjectDeletionRecord record) {
		return (null); // TODO
	}
	
	@Override
	public final MoveEntriesRecordProcessor<SplitXmlJournalInfo> getMoveEntriesRecordProcessor(MoveEntriesRecord record) {
		return (null); // TODO
	}
	
	@Override
	public final RecordLogger getRecordLogger() {
		return (null); // TODO
	}
	
	/**
	 * R ties the record type of every wrapped processor to that of the returned wrapper. A new
	 * wrapper is built on each call, and the collection and logger go to its constructor exactly
	 * as passed.
	 */
	@Override
	public final <R extends JournalRecord> SingleTransactionRecordProcessor<R, SplitXmlJournalInfo> getSingleTransactionWrapper(Collection<RecordProcessor<R, SplitXmlJournalInfo>> processors, RecordLogger logger) {
		// The explicit type argument makes the wrapper use the same record type R as the
		// processors it receives.
		return (new SplitXmlSingleTransactionRecordProcessor<R>(processors, logger));
	}

}
