/*
 * Wraps several record processors of one record type in the base single-transaction processor with
 * begin, end and cancel left empty, so grouping them starts no storage transaction and cancelling
 * undoes nothing here.
 */
package tsi.sdk.record.processor;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.processor.RecordLogger;
import core.traction.journal.record.processor.RecordProcessor;
import core.traction.journal.record.processor.SingleTransactionRecordProcessor;

import java.util.Collection;

public final class TsiDbSingleTransactionRecordProcessor<R extends JournalRecord, J extends JournalInfo<J>> extends SingleTransactionRecordProcessor<R, J> {

    public TsiDbSingleTransactionRecordProcessor(Collection<? extends RecordProcessor<R, J>> processors, RecordLogger logger) {
        // Processors and logger are handed unchanged to the base class.
        super(processors, logger);
    }

    @Override
    protected final void beginTransaction() {
        // nothing to do
    }

    @Override
    protected final void endTransaction() {
        // nothing to do
    }

    @Override
    protected final void cancelTransaction() {
        // nothing to do
    }
}
