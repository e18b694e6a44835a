/*
 * Abstract counter for export records: admin, entry and per-type counts, followed by a printed
 * summary.
 */
package core.traction.util.journal;

import core.traction.journal.record.JournalRecord;

import java.io.PrintWriter;

public abstract class Stats {

    public abstract void countAdminRecord();

    public abstract void countEntryRecord();

    public abstract void count(JournalRecord.Type t);

    public abstract void printSummary(PrintWriter out);

}
