/*
 * Processes move-entries journal records against tsiDB by reusing the generic move-entries
 * processor. Every transaction hook is a no-op because tsiDB has no transactions, and no
 * processing date is reported.
 */
package tsi.sdk.record.processor;

import core.traction.journal.record.MoveEntriesRecord;
import core.traction.journal.record.processor.MoveEntriesRecordProcessor;

import java.util.Date;

import tsi.admin.TsiDbFileJournalInfo;
import tsi.admin.TsiDbJournalInfo;
import tsi.sdk.Context_;

public final class TsiDbMoveEntriesRecordProcessor extends
		MoveEntriesRecordProcessor<TsiDbJournalInfo> {

	/**
	 * The file journal info passed in is handed to the base class as this processor's journal
	 * info.
	 */
	protected TsiDbMoveEntriesRecordProcessor(MoveEntriesRecord record,
			TsiDbFileJournalInfo up, Context_ ctx) {
		super(record, up, ctx);
	}

	@Override
	protected void beginTransaction() {
		//tsiDB has no transactions
	}
	
	@Override
	protected void endTransaction() {
		//tsiDB has no transactions
	}

	@Override
	protected void onEndTransaction() {
		//tsiDB has no transactions
	}

	@Override
	protected void cancelTransaction() {
		//tsiDB has no transactions
	}

	@Override
	protected Date getSuccessfulProcessingDate() {
		// No processing time is recorded for a move, so null is returned instead of a date.
		return null;
	}
}
