/*
 * Base for processors of records that create or change a journal entry. It adds the request and an
 * entry-specific Result that carries the new entry id, and its fatal exceptions are converted to
 * SubmitException. Validation first requires a tractionId with a project, then runs the
 * validateOther hook. Subclasses supply the new entry id and uuid; finishCustomResultProperties
 * copies the id into the result, and saveCustomRecordProperties writes the entry part and the uuid
 * back into the record.
 */
package core.traction.journal.record.processor;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.SubmitAuthenticationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.record.ContentEntryRecord;
import core.traction.journal.record.EntryRecord;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.JournalRequest_;

public abstract class EntryRecordProcessor<E extends EntryRecord, J extends JournalInfo<J>> extends RecordProcessor<E, J>  {

	protected final JournalRequest_ jreq;
	
	public EntryRecordProcessor(E record, J journalInfo, JournalRequest_ jreq) {
		super(record, journalInfo);
		this.jreq = jreq;
	}
	
	@Override
	protected Result getEmptyResult() {
		return new Result();
	}
	
	/**
	 * Runs process_ and then returns the same shared result that getResult returns; both go
	 * through newEntryResult.
	 */
	public final Result process() {
		Debug.records.println("[EntryRecordProcessor] process");
		process_();
		return newEntryResult();
	}
	
	public Result getResult() {
		return newEntryResult();
	}
	
	protected Result newEntryResult() {
		return (Result) result;
	}

	public static class Result extends RecordProcessor.Result {
		
		public TractionId newRecordId = null;
		
		public TractionId getNewRecordId() {
			return newRecordId;
		}
		
		@Override
		protected Exception getTypedFatalException(Exception e) {
			Debug.logError(e, "EntryRecordProcessor received exception:");
			return SubmitException.fromException(e);
		}
		
		/**
		 * Builds a new SubmitException from the stored fatal exception on every call; returns null
		 * when there is none.
		 */
		public SubmitException submitException() {
			Exception fatalException = getFatalException();
			if ( fatalException == null ) return null;
			return SubmitException.fromException(fatalException);
		}
		
		/**
		 * A SubmitAuthenticationException is unwrapped, and its cause is thrown so callers get the
		 * authentication failure directly. Any other exception is thrown as a SubmitException.
		 */
		public final void throwFatalException() throws SubmitException, AuthenticationException {
			Exception fatalException = getFatalException();
			if ( fatalException == null ) return;

			if ( fatalException instanceof SubmitAuthenticationException ) {
				throw ((SubmitAuthenticationException) fatalException).getCause();
			} else if ( fatalException instanceof SubmitException ) {
				throw (SubmitException) fatalException;
			} else {
				throw SubmitException.fromException(fatalException);
			}
		}

		@Override
		protected String getSuccessString() {
			// Relies on newRecordId being set, which finishCustomResultProperties does; a null id
			// would throw here.
			return newRecordId.toString();
		}

	}

	@Override
	protected void validateCustomRecordProperties() throws Exception {
		validateEntryId();
		validateOther();
	}
	
	private final void validateEntryId() throws SubmitException {
		// A record id with only a project passes this check; the entry part may still be empty at
		// this point.
		if ( record.tractionId == null || record.tractionId.project == null ) {
			throw new SubmitException("EntryRecord must specify a TractionIdField that contains at least a project in which the entry should be posted.");
		}
	}
	
	protected void validateOther() throws Exception {}

	@Override
	protected final void finishCustomResultProperties() {
		newEntryResult().newRecordId = getNewEntryId();
	}
	
	protected abstract TractionId getNewEntryId();

	@Override
	protected void saveCustomRecordProperties() {
		// getNewEntryId is called here again, separately from finishCustomResultProperties, so
		// both places use whatever it returns at each call.
		record.tractionId.entry = getNewEntryId().getEntry();
		record.uuid = getNewEntryUuid();
	}
	
	protected abstract String getNewEntryUuid();
	
	protected final <P extends Project_> P getProject(AtomFactory<P, ?, ?, ?, ?, ?> atoms) {
		return atoms.getProject(record.tractionId.project.id);
	}
	
	protected final <P extends Project_, T extends TractionId_> T getEntryId(AtomFactory<P, ?, T, ?, ?, ?> atoms) {
		return atoms.getEntryId(getProject(atoms), record.tractionId.entry);
	}
	
	/**
	 * Returns true only for a non-blank customEntryType; null, empty and whitespace-only values
	 * give false.
	 */
	protected final boolean hasCustomEntryType(ContentEntryRecord articleRecord) {
		if ( StringUtils.isNotBlank(articleRecord.customEntryType) ) {
			return true;
		} else {
			return false;
		}
	}
	
}
