/*
 * Runs a collection of split-XML record processors under SingleTransactionRecordProcessor,
 * overriding its begin, end and cancel transaction hooks as final methods with empty bodies.
 */
package tsi.journal.record.processor;

import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.processor.RecordLogger;
import core.traction.journal.record.processor.RecordProcessor;
import core.traction.journal.record.processor.SingleTransactionRecordProcessor;

import java.util.Collection;

import tsi.journal.splitxml.admin.SplitXmlJournalInfo;

public class SplitXmlSingleTransactionRecordProcessor<R extends JournalRecord> extends SingleTransactionRecordProcessor<R, SplitXmlJournalInfo> {
	
	public SplitXmlSingleTransactionRecordProcessor(Collection<? extends RecordProcessor<R, SplitXmlJournalInfo>> processors, RecordLogger logger) {
		// The raw Collection cast drops the wildcard so the argument can reach the superclass
		// constructor; element types are therefore not checked at this point.
		super((Collection) processors, logger);
	}

	@Override
	protected final void beginTransaction() {
		// TODO
	}

	@Override
	protected final void endTransaction() {
		// TODO
	}

	@Override
	protected final void cancelTransaction() {
		// TODO
	}

}
