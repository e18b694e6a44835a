/*
 * Dispatches journal records to type-specific processors that subclasses supply, and runs each one
 * in a single-transaction wrapper together with the record logger. processRecord is the entry
 * point. It maps the record's type tag to one of the processXxx methods, or to the import helpers
 * for temp files, profile pictures, id collections and private drafts. It then prints any fatal
 * and non-fatal exceptions in the result to the given writer. Each processXxx gets a processor
 * from an abstract getter, runs it through wrapProcessorAndLog, and only afterwards reads the
 * processor's result. The journalInfo passed to the constructor is shared with subclasses and used
 * for draft import.
 */
package core.traction.journal.record.processor;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.ContentEntryEditRecord;
import core.traction.journal.record.ErasureRecord;
import core.traction.journal.record.IdCollectionRecord;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.JournalSettingsChangeRecord;
import core.traction.journal.record.LabelNameManagementRecord;
import core.traction.journal.record.MoveEntriesRecord;
import core.traction.journal.record.MultiReclassifyRecord;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.journal.record.NewProjectRecord;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.PrivateDraftRecord;
import core.traction.journal.record.ProfilePictureRecord;
import core.traction.journal.record.ProjectDeletionRecord;
import core.traction.journal.record.ProjectSettingsChangeRecord;
import core.traction.journal.record.ServerSettingsChangeRecord;
import core.traction.journal.record.SingleReclassifyRecord;
import core.traction.journal.record.StatusChangeRecord;
import core.traction.journal.record.TempFileRecord;
import core.traction.journal.record.UserSettingsChangeRecord;

import java.io.PrintWriter;
import java.util.Collections;

import tsi.admin.ServerAdmin;
import tsi.sdk.JournalRequest_;

public abstract class AbstractProcessorFactory<J extends JournalInfo<J>> implements ProcessorFactory<J> {

	/**
	 * The journal this factory works on; importDraft reaches its private draft manager through it.
	 */
	protected final J journalInfo;

	protected AbstractProcessorFactory(J journalInfo) {
		this.journalInfo = journalInfo;
	}
	
	@Override
	public final EntryRecordProcessor.Result processArticleRecord(NewContentEntryRecord record, JournalRequest_ jreq) {
		// The processor is only built here; wrapProcessorAndLog runs it, and getResult afterwards
		// returns the state that run left behind. The other processXxx methods below follow the
		// same three steps.
		EntryRecordProcessor<NewContentEntryRecord, J> proc = getArticleRecordProcessor(record, jreq);
		wrapProcessorAndLog(proc);
		return proc.getResult();
	}

	@Override
	public final EntryRecordProcessor.Result processEditRecord(ContentEntryEditRecord record, JournalRequest_ jreq) {
		EntryRecordProcessor<ContentEntryEditRecord, J> proc = getEditRecordProcessor(record, jreq);
		wrapProcessorAndLog(proc);
		return proc.getResult();
	}

	@Override
	public final EntryRecordProcessor.Result processStatusChangeRecord(StatusChangeRecord record, JournalRequest_ jreq) {
		EntryRecordProcessor<StatusChangeRecord, J> proc = getStatusChangeRecordProcessor(record, jreq);
		wrapProcessorAndLog(proc);
		return proc.getResult();
	}

	@Override
	public final EntryRecordProcessor.Result processErasureRecord(ErasureRecord record, JournalRequest_ jreq) {
		EntryRecordProcessor<ErasureRecord, J> proc = getErasureRecordProcessor(record, jreq);
		wrapProcessorAndLog(proc);
		return proc.getResult();
	}

	@Override
	public final EntryRecordProcessor.Result processSingleReclassifyRecord(SingleReclassifyRecord record, JournalRequest_ jreq) {
		EntryRecordProcessor<SingleReclassifyRecord, J> proc = getSingleReclassifyRecordProcessor(record, jreq);
		wrapProcessorAndLog(proc);
		return proc.getResult();
	}

	@Override
	public final EntryRecordProcessor.Result processMultiReclassifyRecord(MultiReclassifyRecord record, JournalRequest_ jreq) {
		EntryRecordProcessor<MultiReclassifyRecord, J> proc = getMultiReclassifyRecordProcessor(record, jreq);
		wrapProcessorAndLog(proc);
		return proc.getResult();
	}

	@Override
	public final NewProjectRecordProcessor.Result processNewProjectRecord(NewProjectRecord record, JournalRequest_ jreq) {
		NewProjectRecordProcessor<J> proc = getNewProjectRecordProcessor(record, jreq);
		wrapProcessorAndLog(proc);
		return proc.getResult();
	}

	@Override
	public final NewUserRecordProcessor.Result processNewUserRecord(NewUserRecord record, JournalRequest_ jreq) {
		NewUserRecordProcessor<J> proc = getNewUserRecordProcessor(record, jreq);
		wrapProcessorAndLog(proc);
		return proc.getResult();
	}

	@Override
	public final SettingsChangeRecordProcessor.Result processUserSettingsChangeRecord(UserSettingsChangeRecord record) {
		// Settings, label, deletion and move processors are built from the record alone, so these
		// methods take no JournalRequest_.
		SettingsChangeRecordProcessor<UserSettingsChangeRecord, J> proc = getUserSettingsChangeRecordProcessor(record);
		wrapProcessorAndLog(proc);
		return proc.getResult();
	}

	@Override
	public final SettingsChangeRecordProcessor.Result processProjectSettingsChangeRecord(ProjectSettingsChangeRecord record) {
		SettingsChangeRecordProcessor<ProjectSettingsChangeRecord, J> proc = getProjectSettingsChangeRecordProcessor(record);
		wrapProcessorAndLog(proc);
		return proc.getResult();
	}

	@Override
	public final SettingsChangeRecordProcessor.Result processJournalSettingsChangeRecord(JournalSettingsChangeRecord record) {
		SettingsChangeRecordProcessor<JournalSettingsChangeRecord, J> proc = getJournalSettingsChangeRecordProcessor(record);
		wrapProcessorAndLog(proc);
		return proc.getResult();
	}

	@Override
	public final SettingsChangeRecordProcessor.Result processServerSettingsChangeRecord(ServerSettingsChangeRecord record) {
		SettingsChangeRecordProcessor<ServerSettingsChangeRecord, J> proc = getServerSettingsChangeRecordProcessor(record);
		wrapProcessorAndLog(proc);
		return proc.getResult();
	}

	@Override
	public final LabelNameManagementRecordProcessor.Result processLabelNameManagementRecord(LabelNameManagementRecord record) {
		LabelNameManagementRecordProcessor<J> proc = getLabelNameManagementRecordProcessor(record);
		wrapProcessorAndLog(proc);
		return proc.getResult();
	}

	@Override
	public final ProjectDeletionRecordProcessor.Result processProjectDeletionRecord(ProjectDeletionRecord record) {
		ProjectDeletionRecordProcessor<J> proc = getProjectDeletionRecordProcessor(record);
		wrapProcessorAndLog(proc);
		return proc.getResult();
	}

	@Override
	public final MoveEntriesRecordProcessor.Result processMoveEntriesRecord(MoveEntriesRecord record) {
		MoveEntriesRecordProcessor<J> proc = getMoveEntriesRecordProcessor(record);
		wrapProcessorAndLog(proc);
		return proc.getResult();
	}

	/**
	 * Runs the wrapper synchronously and returns nothing, so callers must read the outcome from
	 * the processor they passed in. The singleton list means the transaction holds exactly this
	 * one processor.
	 */
	private final <R extends JournalRecord> void wrapProcessorAndLog(RecordProcessor<R, J> proc) {
		// Wrap the processor in a single transaction with the record logger
		// and execute the transaction.
		SingleTransactionRecordProcessor<R, J> wrapper = getSingleTransactionWrapper(
				Collections.singletonList(proc),
				getRecordLogger());
		wrapper.process();
	}

	/**
	 * Journal creation is not handled by this factory; processRecord returns null for
	 * JOURNAL_CREATION and never reaches this method.
	 */
	public final void processJournalRecord(JournalCreationRecord journalRecord, JournalRequest_ jreq) {
		throw new UnsupportedOperationException("Not supported.");
	}
	
	/**
	 * Imports run directly, without the transaction wrapper or the record logger. Any exception is
	 * caught and stored as the fatal exception, so the caller finds it in the result instead of
	 * seeing a throw. This includes the UnsupportedOperationException for an unexpected type and a
	 * ClassCastException when the record's class does not match its type tag.
	 */
	private final ImportResult importRecord(JournalRecord record) {
		ImportResult result = new ImportResult();
		try {
			switch ( record.getType() ) {
			case TEMP_FILE:
				Engine.files.importTempFile((TempFileRecord) record);
				break;
			case PROFILE_PICTURE:
				Engine.admin.getProfilePictureManager().importPicture((ProfilePictureRecord) record);
				break;
			case ID_COLLECTION:
				Engine.admin.getIdCollectionManager().importIdCollection((IdCollectionRecord) record);
				break;
			default:
				throw new UnsupportedOperationException("I don't know how to import records of type " + record.getType() + " (" + record + ")");
			}
		} catch ( Exception e ) {
			result.setFatalException(e);
		}
		return result;
	}
	
	/**
	 * Same capture pattern as importRecord: a failure in the draft manager becomes the result's
	 * fatal exception.
	 */
	private final ImportResult importDraft(PrivateDraftRecord record, Context ctx) {
		ImportResult result = new ImportResult();
		try {
			journalInfo.privateDraftManager().importDraft(record);
		} catch (Exception e) {
			result.setFatalException(e);
		}
		return result;
	}
	
	/**
	 * Result for the import paths; fatal exceptions are kept exactly as thrown, without being
	 * converted to another type.
	 */
	public static class ImportResult extends RecordProcessor.Result {
		
		@Override
		protected Exception getTypedFatalException(Exception e) {
			return e;
		}

		@Override
		public String getSuccessString() {
			return "import complete";
		}
		
	}
	
	@Override
	public final RecordProcessor.Result processRecord(Object record, PrintWriter out, JournalRequest_ jreq) {
		// Stays null for PAGE_NAME_HISTORY_REBUILD, so the error printing below is skipped and
		// null is returned.
		RecordProcessor.Result result = null;
		
		// Records without a type are treated as NO_OP
		JournalRecord.Type recordType = (record instanceof JournalRecord) ? ((JournalRecord) record).getType() : JournalRecord.Type.NO_OP;
		// NO_OP has no case of its own. Objects that are not JournalRecords therefore reach
		// default: a message is printed to out and null is returned.
		switch ( recordType ) {
		case TEMP_FILE:
		case PROFILE_PICTURE:
		case ID_COLLECTION:
			result = importRecord((JournalRecord) record);
			break;
		case JOURNAL_CREATION:
			Debug.log.println("Skipping processing of JournalRecord.");
			// Returns before the error reporting at the end, so callers get null for journal
			// creation records.
			return null;
		case USER_CREATION:
			result = processNewUserRecord((NewUserRecord) record, jreq);
			break;
		case PROJECT_CREATION:
			result = processNewProjectRecord((NewProjectRecord) record, jreq);
			break;
		case JOURNAL_SETTINGS_CHANGE:
			result = processJournalSettingsChangeRecord((JournalSettingsChangeRecord) record);
			break;
		case SERVER_SETTINGS_CHANGE:
			// The record is changed in place, so the local server id stays on the object after
			// this call and is what the processor and logger see.
			ServerSettingsChangeRecord serverSettingsChange = (ServerSettingsChangeRecord) record;
			if ( serverSettingsChange.serverUuid == null ) {
				// Fall back to the local server id when the record has none
				serverSettingsChange.serverUuid = ServerAdmin.getServerData().getId();
			}
			result = processServerSettingsChangeRecord(serverSettingsChange);
			break;
		case USER_SETTINGS_CHANGE:
			UserSettingsChangeRecord userSettingsChange = (UserSettingsChangeRecord) record;
			result = processUserSettingsChangeRecord(userSettingsChange);
			break;
		case PROJECT_SETTINGS_CHANGE:
			ProjectSettingsChangeRecord projectSettingsChange = (ProjectSettingsChangeRecord) record;
			result = processProjectSettingsChangeRecord(projectSettingsChange);
			break;		
		case LABEL_NAME_MANAGEMENT:
			result = processLabelNameManagementRecord((LabelNameManagementRecord) record);
			break;
		case PROJECT_DELETION:
			ProjectDeletionRecord projectDeletion = (ProjectDeletionRecord) record;
			result = processProjectDeletionRecord(projectDeletion);
			break;
		case CONTENT_ENTRY_CREATION:
			result = processArticleRecord((NewContentEntryRecord) record, jreq);
			break;
		case ENTRY_EDIT:
			result = processEditRecord((ContentEntryEditRecord) record, jreq);
			break;
		case SINGLE_RECLASSIFY:
			result = processSingleReclassifyRecord((SingleReclassifyRecord) record, jreq);
			break;
		case MULTI_RECLASSIFY:
			result = processMultiReclassifyRecord((MultiReclassifyRecord) record, jreq);
			break;
		case ENTRY_STATUS_CHANGE:
			result = processStatusChangeRecord((StatusChangeRecord) record, jreq);
			break;
		case ENTRY_ERASURE:
			result = processErasureRecord((ErasureRecord) record, jreq);
			break;
		case PAGE_NAME_HISTORY_REBUILD:
			// Nothing to process for this record type
			break;
		case PRIVATE_DRAFT:
			// The only case that dereferences jreq in this method, so a null jreq fails here with
			// a NullPointerException.
			result = importDraft((PrivateDraftRecord) record, jreq.ctx);
			break;
		default:
			// Unknown types are reported to out, not to the debug log, and give a null result.
			out.println("I don't know how to process records of type " + recordType + " (" + record + ")");
			return null;
		}

		// The null checks are needed because some branches leave result null. A single record can
		// print both a fatal error and non-fatal errors.
		if ( result != null && result.hadFatalException() ) {
			out.println("FATAL error while processing " + record + ":");
			result.getFatalException().printStackTrace(out);
		}
		if ( result != null && result.hadOtherExceptions() ) {
			out.println("Non-fatal errors while processing " + record + ":");
			for ( Exception e : result.getOtherExceptions() ) {
				e.printStackTrace(out);
			}
		}
		return result;
	}
	
}
