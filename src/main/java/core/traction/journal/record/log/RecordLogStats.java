package core.traction.journal.record.log;

import com.bralatix.sdk.util.JAXBCodec;

import core.traction.journal.record.JournalRecord;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An instance of this class contains statistics about a batch of
 * Records, such as the number of records serialized in a batch of records.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RecordLogStats
{
    public static final JAXBCodec<RecordLogStats> xml = JAXBCodec.forClassArray(new Class[]{RecordLogStats.class});


    /** the number of records of each type, indexed by the type's ordinal. */
    private final int[]                       counts;

    /**
     * These are physical counts of ADM and MSG records, kept separately from the per-type logical
     * counts in counts.
     */
    private int                               adminRecords = 0;

    private int                               entryRecords = 0;

    /** just a sum of all counts. */
    private int                               total        = 0;

    /**
     * This flag is not serialized, so a loaded instance always reads as not empty. Only
     * emptyInstance sets it.
     */
    @XmlTransient
    private boolean                           empty        = false;


    public static final RecordLogStats emptyInstance()
    {
        final RecordLogStats ret = new RecordLogStats();
        ret.empty = true;
        return ret;
    }


    public RecordLogStats()
    {
        // One slot per JournalRecord.Type, indexed by ordinal. Adding or reordering types shifts the
        // meaning of previously serialized counts.
        this.counts = new int[JournalRecord.Type.values().length];
    }


    public final void printSummary(final File batchFile, final PrintWriter out)
    {
        final StringBuilder summ = new StringBuilder();

        if (adminRecords > 0 || entryRecords > 0)
        {
            summ.append("Read");
            if (adminRecords > 0)
            {
                summ.append(' ');
                summ.append(adminRecords);
                // The noun is singular for exactly one record and plural above that.
                if (adminRecords > 1)
                {
                    summ.append(" ADM records");
                }
                else
                {
                    summ.append(" ADM record");
                }
            }
            if (entryRecords > 0)
            {
                summ.append(' ');
                summ.append(entryRecords);
                if (entryRecords > 1)
                {
                    summ.append(" MSG records");
                }
                else
                {
                    summ.append(" MSG record");
                }
            }
            summ.append("; ");
        }

        summ.append("Wrote ");
        summ.append(batchFile.getPath());
        summ.append(" (");
        summ.append(com.bralatix.sdk.AbstractFile.getFormattedSize(batchFile.length()));
        summ.append(") containing ");

        appendLogicalRecordCountSummary(summ);
        out.println(summ);
    }


    private final void appendLogicalRecordCountSummary(final StringBuilder summ)
    {
        // The output looks like "12 records: A: 10, B: 2". Zero counts are omitted, and the
        // separator is written only between printed entries.
        summ.append(total);
        summ.append(" records: ");
        boolean printed = false;

        for (int i = 0; i < counts.length; i++)
        {
            if (counts[i] != 0)
            {
                if (printed)
                {
                    summ.append(", ");
                }
                summ.append(JournalRecord.Type.ordinal2type(i).name());
                summ.append(": ");
                summ.append(counts[i]);
                printed = true;
            }
        }
    }


    public final int getPhysicalRecordCount()
    {
        return adminRecords + entryRecords;
    }


    public final int getLogicalRecordCount()
    {
        return total;
    }


    public final void countAdmRecord()
    {
        adminRecords++;
    }


    public final void countMsgRecord()
    {
        entryRecords++;
    }


    public final void countType(final JournalRecord.Type t, final int count)
    {
        counts[t.ordinal()] += count;
        // total must change together with counts to stay equal to their sum. The count is not
        // checked, so a negative value lowers both.
        total += count;
    }


    public final void countType(final JournalRecord.Type t)
    {
        counts[t.ordinal()]++;
        total++;
    }


    /**
     * @return the number of records of the given type seen by this instance.
     */
    public final int getCount(final JournalRecord.Type t)
    {
        return counts[t.ordinal()];
    }


    public final List<Integer> getCounts()
    {
        // This returns a boxed copy, so changing the list does not affect this instance.
        final ArrayList<Integer> ret = new ArrayList<Integer>(this.counts.length);

        for (final int c : this.counts)
        {
            ret.add(c);
        }

        return ret;
    }


    /**
     * @return a new instance of RecordLogStats aggregating all
     *         record counts for all provided RecordLogStats.
     */
    public static final RecordLogStats getGrandTotal(final List<RecordLogStats> batchList)
    {
        final RecordLogStats totalStats = new RecordLogStats();

        for (final RecordLogStats d : batchList)
        {
            totalStats.adminRecords += d.adminRecords;
            totalStats.entryRecords += d.entryRecords;

            // This assumes every input has a counts array of the same length, which holds when all
            // instances are built against the same JournalRecord.Type set. Sums can overflow int
            // silently.
            for (int i = 0; i < totalStats.counts.length; i++)
            {
                totalStats.counts[i] += d.counts[i];
                // total is rebuilt from the counts rather than copied from d.total. The empty flag
                // is not carried over, so the grand total is never empty.
                totalStats.total += d.counts[i];
            }
        }

        return totalStats;
    }


    public final boolean isEmpty()
    {
        return this.empty;
    }


    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        appendLogicalRecordCountSummary(sb);
        return sb.toString();
    }
}
