/*
 * Holds Record objects in a list in insertion order, with a HashSet that rejects any record equal
 * by id and both dates. Each successful add clears the sorted flag, and sort reorders the list by
 * Record.compareTo only when something was added since the last sort. messlist sorts first, so its
 * ids come back in date order. get and size read the list directly, so indexes follow that order
 * only after sort or messlist. min and max are stored unchanged.
 */
package tsi;

import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

public final class 
 RecordSet
{
    private HashSet<Record> hash;
    private ArrayList<Record> list;
    private boolean isSorted;

    private int min;
    private int max;

    public RecordSet(int min, int max)
    {
        this.hash = new HashSet<Record>();
        this.list = new ArrayList<Record>();
        this.isSorted = true;
        if (Debug.np.enabled()) {
            Debug.np.println("new RecordSet("+min+", "+max+")");
        }
        this.min = min;
        this.max = max;
    }

    public final boolean
    add(Record rec)
    {
        Debug.np.println("add(", rec, ")");
        // A duplicate returns false and changes neither collection nor the sorted flag.
        if (hash.contains(rec)) {
            return false;
        } else {
            this.isSorted = false;
            this.list.add(rec);
            this.hash.add(rec);
            return true;
        }
    }

    public final boolean
    addid(long fqid, Date cmpdt, Date cmpdt2)
    {
        return this.add(new Record(fqid, cmpdt, cmpdt2));
    }

    public final int 
    min()
    {
        return this.min;
    }

    public final int 
    max()
    {
        return this.max;
    }

    public final void 
    sort()
    {
        if (!this.isSorted) {
            Collections.sort(this.list);
            this.isSorted = true;
        }
        return;
    }

    public final ArrayList<Long>
    messlist()
    {
        this.sort();
        ArrayList <Long> ret = new ArrayList<Long>();
        int sz = this.size();
        // Boxes each record's fqid in sorted order, so a set with no records yields an empty list.
        for (int i = 0; i < sz; i++) {
            ret.add(new Long(this.get(i).fqid));
        }
        return ret;
    }

    public final int 
    size()
    {
        return this.list.size();
    }

    public final Record 
    get(int i)
    {
        return this.list.get(i);
    }
}
