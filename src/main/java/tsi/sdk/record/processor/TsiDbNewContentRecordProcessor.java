/*
 * Processes new-content journal records for tsiDB. It runs the shared content-entry setup and then
 * copies any email headers from the record onto the candidate entry being built.
 */
package tsi.sdk.record.processor;

import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.record.EmailHeaderField;
import core.traction.journal.record.NewContentEntryRecord;

import tsi.admin.TsiDbJournalInfo;
import tsi.sdk.JournalRequest_;

public class TsiDbNewContentRecordProcessor extends
		TsiDbContentEntryRecordProcessor<NewContentEntryRecord> {

	public TsiDbNewContentRecordProcessor(
			NewContentEntryRecord record,
			TsiDbJournalInfo journalInfo,
			JournalRequest_ jreq) {
		super(record, journalInfo, jreq);
	}

	@Override
	protected void setOther() throws SubmitException {
		// The base content setup runs first, so the headers are added to an entry whose other
		// fields are already filled in.
		super.setOther();
		setEmailHeaders();
	}
	
	protected void setEmailHeaders() {
		// A record with no header list contributes no headers and is not treated as an error.
		if (record.emailHeaders != null) {
			for (EmailHeaderField h : record.emailHeaders) {
				// The enabled check means the debug line is only formatted when header tracing is
				// switched on.
				if (Debug.mailheader.enabled())
					Debug.mailheader.println("add: ", h.name, " -> ", h.value);
				// The raw header text is attached, not the parsed name and value pair that is
				// logged.
				candidateEntry.addEmailHeader(h.rawHeader);
			}
		}		
	}
}
