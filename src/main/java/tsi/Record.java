package tsi;

import java.util.Date;

/**
 * Sortable entry reference; equality uses fqid and both dates, while hashCode uses fqid only, so
 * equal records always hash alike.
 */
public final class 
Record
implements Comparable<Record>
{
    public long fqid;
    public Date cmpdt;
    public Date cmpdt2;
    
    public
    Record(long fqid, Date cmpdt, Date cmpdt2)
    {
        this.fqid = fqid;
        this.cmpdt = cmpdt;
        this.cmpdt2 = cmpdt2;
    }

    public final int
    hashCode()
    {
        // Folds the high 32 bits into the low ones so ids that differ only above bit 31 still
        // spread.
        return (int) (fqid ^ (fqid >> 32));
    }

    public final boolean
    equals(Object other)
    {
        boolean ret = false;
        try {
            // A non-Record argument throws ClassCastException and yields false; null casts fine
            // and then throws NullPointerException on o.fqid.
            Record o = (Record) other;
            ret = (fqid == o.fqid && areEqual(cmpdt, o.cmpdt) &&
                   areEqual(cmpdt2, o.cmpdt2));
        } catch (ClassCastException e) {}
        return ret;
    }

    private final boolean
    areEqual(Object a, Object b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }

    // Order by the cmpdt field. If two records have identical cmpdt
    // values, additional sorting is done by cmpdt2 (when either record
    // has one). Finally, any remaining ties are resolved using the
    // id of the entry.
    //
    public final int
    compareTo(Record o)
    {
        // cmpdt must be non-null on both records or this throws.
        int ret = (cmpdt).compareTo(o.cmpdt);

        if (ret == 0) {
            if (cmpdt2 != null) {
                if (o.cmpdt2 != null) {
                    ret = (cmpdt2).compareTo(o.cmpdt2);
                } else {
                    // A record with cmpdt2 sorts before one without.
                    ret = -1;
                }
            } else if (o.cmpdt2 != null) {
                ret = 1;
            }
            if (ret == 0) {
                ret = (fqid == o.fqid ? 0 : (fqid < o.fqid ? -1 : 1));
            }
        }

        return ret;
    }

    public final String 
    toString()
    {
        return "proj=" + entry.projid(this.fqid) +
            " id=" + entry.recid(this.fqid) +
            " cmpdt=" + cmpdt + " cmpdt2=" + cmpdt2;
    }
}
