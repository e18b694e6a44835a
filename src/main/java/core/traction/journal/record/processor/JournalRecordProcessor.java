/*
 * Base for processors that create a new journal from a JournalCreationRecord. createJournal does
 * the actual creation, and processRecord stores the journal it returns in a generic Result. That
 * Result logs each fatal exception and converts it to a JournalCreationException. The lifecycle
 * hooks and custom-property overrides are left empty, ready for subclasses to fill in.
 */
package core.traction.journal.record.processor;

import com.bralatix.sdk.admin.JournalCreationException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.JournalCreationRecord;

import java.util.Date;

import tsi.config.JournalConfig;
import tsi.sdk.Context_;

public abstract class JournalRecordProcessor<J extends JournalInfo<J>, C extends JournalConfig<J>> extends RecordProcessor<JournalCreationRecord, J> {

	protected final Context_ ctx;
	protected final C journalConfig;

	protected JournalRecordProcessor(Context_ ctx, JournalCreationRecord journalRecord, C journalConfig) {
		// The journal info passed to the base is null because the journal does not exist until
		// createJournal runs.
		super(journalRecord, null);
		this.ctx = ctx;
		this.journalConfig = journalConfig;
	}
	
	@Override
	protected final Result<J> getEmptyResult() {
		return new Result<J>();
	}
	
	public static final class Result<J extends JournalInfo<J>> extends RecordProcessor.Result {

		public J journalInfo;
		
		@Override
		protected final Exception getTypedFatalException(Exception e) {
			e.printStackTrace(Debug.log);
			return JournalCreationException.fromException(e);
		}
		
		public final JournalCreationException journalCreationException() {
			return (JournalCreationException) getFatalException();
		}

		@Override
		protected final String getSuccessString() {
			// Expects a non-null journalInfo, but processRecord stores whatever createJournal
			// returned, including null.
			return journalInfo.toString();
		}
		
	}
	
	// Extend with code that needs to run before transaction begins
	@Override
	protected void preProcess() throws Exception {}
	
	protected abstract J createJournal() throws JournalCreationException;
	
	@Override
	protected final void processRecord() throws Exception {
		J created = createJournal();
		newJournalResult().journalInfo = created;
		// A null result from createJournal is stored without raising an error; only a non-null
		// journal is logged as created.
		if ( created != null ) {
			Debug.logImportantInfo("Successfully created the new journal " + created);
		}
	}
	
	// Extend with code that needs to run after transaction ends
	@Override
	protected void onEndTransaction() {}

	// Extend with code that needs to run after teardown
	@Override
	protected void postProcess() {}
	
	@Override
	protected void validateCustomRecordProperties() throws Exception {}
	
	@Override
	protected void finishCustomResultProperties() {}
	
	@Override
	protected void saveCustomRecordProperties() {}
	
	@Override
	protected Date getSuccessfulProcessingDate() { return processDate; }

	private Date processDate;

	public final Result<J> getResult() { return newJournalResult(); }
	
	protected final Result<J> newJournalResult() { return (Result<J>) result; }

}
