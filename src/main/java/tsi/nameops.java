/*
 * Combines per-term hit lists into an array of IDs for one project: fn_and intersects them and
 * fn_or unions them. Both return null rather than an empty array when nothing matches. The order
 * of the returned IDs follows hash-table or hash-set iteration, not the order of the input.
 */
package tsi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

class nameops implements logical_ops
{

    private long[] fn_and_merge(Hashtable<Long,Long> reth)
    {
        // Copies the table's values, not its keys, into an array in enumeration order.
        int numret = 0;
        long pass1array[] = new long[reth.size()];

        for (Enumeration<Long> en=reth.elements(); en.hasMoreElements(); )
            pass1array[numret++] = en.nextElement();
        return(pass1array);
    }

    public long[] fn_and(List<ftsearch.hit_data> lookw, int proj) throws IOException
    {
        int sz = lookw.size();
        ftsearch.hit_data hi[] = new ftsearch.hit_data[sz];
        int i, j;

        for (i = 0; i < sz; i++)
        {
            hi[i] = lookw.get(i);
            // One term without hits leaves the intersection empty, so the method returns before
            // any hits are read.
            if (hi[i].hasNoHits())
                return(null);
        }

        // Exchange sort into ascending count, so the smallest hit list seeds the table and later
        // lists only narrow it; counts 9, 2, 5 become 2, 5, 9.
        for (i = 0; i < sz; i++)
        {
            for (j = i + 1; j < sz; j++)
            {
                if (hi[i].count > hi[j].count)
                {
                    ftsearch.hit_data htmp = hi[i];
                    hi[i] = hi[j];
                    hi[j] = htmp;
                }
            }
        }

        Hashtable<Long,Long> reth = new Hashtable<Long,Long>();
        hi[0].findHits(reth, proj, false);

        if (reth.isEmpty())
            return(null);

        for (i = 1; i < sz; i++)
        {
            Hashtable<Long,Long> tmpreth;
            tmpreth = hi[i].cmpHits(reth, proj, false);
            // Each cmpHits result replaces the table, and an empty table ends the intersection
            // early with null.
            reth = tmpreth;

            if (reth.isEmpty())
                return(null);
        }
        return(fn_and_merge(reth));

    }

    public long[] fn_or(List<ftsearch.hit_data> lookw, int proj) throws IOException
    {
        List<List<Long>> vret = new ArrayList<List<Long>>();
        for (ftsearch.hit_data hd : lookw)
        {
            if (hd.hasHits())
            {
                List<Long> ret = new Vector<Long>();
                hd.findHits(ret, proj);
                if (!ret.isEmpty())
                    vret.add(ret);
            }
        }

        int numret = 0;
        for (List<Long> v : vret)
            numret += v.size();
        // Null when no term produced hits, matching fn_and's empty result.
        if (numret == 0)
            return(null);
                
        // The set drops IDs found by more than one term, so each ID appears once in the result.
        Set<Long> hs = new HashSet<Long>();
        for (List<Long> v : vret)
            hs.addAll(v);

        long pass2array[] = new long[hs.size()];
        Iterator<Long> it2 = hs.iterator();

        int ind = 0;
        while (it2.hasNext())
        {
            Long l=it2.next();
            pass2array[ind++] = l;
        }

        return(pass2array);

    }
}
