/*
 * Creates a journal from a creation record in three steps. A subclass builds a record processor, a
 * subclass-supplied single-transaction wrapper runs it, and then the processor's own result is
 * read. createJournal fixes that order, so the result is read only after processing has finished.
 */
package core.traction.journal;

import com.bralatix.sdk.admin.JournalCreationException;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.processor.JournalRecordProcessor;
import core.traction.journal.record.processor.SingleTransactionRecordProcessor;

import tsi.config.JournalConfig;
import tsi.sdk.Context_;

public abstract class AbstractJournalInitializer
<J extends JournalInfo<J>, C extends JournalConfig<J>, P extends JournalRecordProcessor<J, C>>
implements JournalInitializer<J> {
	
	protected final C journalConfig;
	
	protected AbstractJournalInitializer(final C journalConfig) {
		this.journalConfig = journalConfig;
	}
	
	
	@Override
	public final J createJournal(
			final Context_ ctx,
			final JournalCreationRecord journalRecord)
					throws JournalCreationException {
		final P proc = getJournalRecordProcessor(ctx, journalRecord);
		wrapProcessorAndLog(proc);
		final JournalRecordProcessor.Result<J> result =
				proc.getResult();
		// A fatal exception recorded during processing is rethrown as the creation exception
		// instead of returning the journal info.
		if (result.hadFatalException()) {
			throw result.journalCreationException();
		}
		return result.journalInfo;
	}
	
	protected abstract P getJournalRecordProcessor(
			final Context_ ctx,
			final JournalCreationRecord journalRecord);
	
	private final void wrapProcessorAndLog(final P proc) {
		final SingleTransactionRecordProcessor<JournalCreationRecord, J> wrapper =
				getSingleTransactionWrapper(proc);
		wrapper.process();
	}
	
	/**
	 * The wrapper must drive the given processor, because createJournal reads the result from that
	 * processor, not from the wrapper.
	 */
	protected abstract
	SingleTransactionRecordProcessor<JournalCreationRecord, J> getSingleTransactionWrapper(
			final P proc
	);
	
	
}
