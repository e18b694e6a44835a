package core.traction.util.journal;

import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.log.RecordLogJarWriter;
import core.traction.journal.record.log.RecordLogStats;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Implementation of the stats manager for the conversion from a DB-based platform to a traction-journal based platform.
 * 
 * Keeps separate counts for each batch.
 * 
 * 
 */
public final class TsiDb2RecordLogStats extends Stats implements RecordLogJarWriter.BatchTracker {

    /**
     * currentBatch is always the last element of batchList, from construction onward.
     */
    private RecordLogStats currentBatch;
    private final ArrayList<RecordLogStats> batchList;
    private RecordLogStats total;
    private transient RecordLogJarWriter records;

    /**
     * records may be null here and attached later; printSummary needs it to be set.
     */
    public TsiDb2RecordLogStats(RecordLogJarWriter records) {
        this.records = records;
        this.batchList = new ArrayList<RecordLogStats>();
        createNewBatch();
    }

    public final void setRecordLogJarWriter(RecordLogJarWriter records) {
        this.records = records;
    }

    // called each time a record is added
    @Override
    public final void count(JournalRecord.Type t) {
        currentBatch.countType(t);
    }

    @Override
    public final void countAdminRecord() {
        currentBatch.countAdmRecord();
    }

    @Override
    public final void countEntryRecord() {
        currentBatch.countMsgRecord();
    }

    // Batch stuff

    private final void createNewBatch() {
        currentBatch = new RecordLogStats();
        batchList.add(currentBatch);
    }

    // called when a batch of records ends; starts counting a new batch
    @Override
    public final void onEndBatch(File curFile, PrintWriter out) {
        currentBatch.printSummary(curFile, out);
        createNewBatch();
    }

    @Override
    public final RecordLogStats getTotal() {
        return total();
    }

    public final int getGrandReadTotal() {
        return total().getPhysicalRecordCount();
    }

    public final int getGrandWriteTotal() {
        return total().getLogicalRecordCount();
    }

    // called when the entire conversion process is over
    @Override
    public final void printSummary(PrintWriter out) {

        StringBuilder summ = new StringBuilder();

        int ct = records.getFileCount();
        summ.append(ct);
        if (ct > 1) {
            summ.append(" batches - ");
        } else {
            summ.append(" batch - ");
        }
        out.println(summ);

        total().printSummary(records.getJarFile(), out);
    }

    /**
     * The grand total is computed once and cached. Counts added after the first call are not
     * reflected, so call it only when counting is finished.
     */
    private final synchronized RecordLogStats total() {
        if (total == null) {
            total = RecordLogStats.getGrandTotal(batchList);
        }
        return total;
    }

}
