/*
 * Merges per-label maps of grammar records to ids into one sorted map and hands the entries back
 * in descending key order. The label table comes from the caller, and it is changed in place:
 * labels outside the requested list are removed, and when state is above zero each remaining map
 * is pruned through tsiDb.Meta.removeInactive before merging. append repeats the same filter,
 * prune and merge steps and marks the response as extended. Iteration needs reset first, which the
 * constructor and append both call. includeRequestedCategoriesAndDetermineStati uses the same
 * label maps to give each category an unchanged, added or removed code.
 */
package tsi;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

// results are iterated in descending order.  this is used
// for purposes of the add/removed indicator

public class AddedRemovedResponse
{
    private static final class SimpleResult implements AddedRemovedResponse.Result
    {
        private final grammar grammarRecord;
        private final long fqid;


        private SimpleResult(grammar grammarRecord, long fqid)
        {
            this.grammarRecord = grammarRecord;
            this.fqid = fqid;
        }


        @Override
        public final long getFqid() {
            // Drops the low 16 bits, so a stored 0x12340005 reports 0x1234, while toString prints
            // the full stored value in hex.
            return this.fqid >> 16;
        }

        @Override
        public final Date getDate() {
            return tsiDb.Meta.getEntryDate(grammarRecord.getSourceFqid());
        }


        @Override
        public final String toString() {
            StringBuilder ret = new StringBuilder();
            ret.append(Long.toString(this.fqid, 16));
            return ret.toString();
        }
    }


    public interface Result
    {
        long getFqid();

        Date getDate();
    }

    private final static Integer UNC = 0;   // unchanged

    /**
     * Codes move to a higher range when status is above 100: for status 150 an add is 101, while
     * for status 5 it is 1.
     */
    private final static Integer ADD(int status)
    {
        if (status > 100)
            return 101;
        else
            return 1; // added
    }

    private final static Integer REM(int status)
    {
        if (status > 100)
            return 1001;
        else
            return 11;  // no longer tagged

    }

    /**
     * A null label becomes -1, which will not match a real label in the lookups below.
     */
    private static final int getLabelId(Number n)
    {
        if (n == null)
            return -1;
        else
            return n.intValue();
    }

    /**
     * Sorted by the natural ordering of grammar; where two label maps hold an equal key, the value
     * merged last wins, and Hashtable key order is not defined.
     */
    private final NavigableMap<grammar, Long> treem;
    /**
     * Cached descending view; append nulls it so reset rebuilds it.
     */
    private Set<Map.Entry<grammar, Long>> results;
    private Iterator<Map.Entry<grammar, Long>> resultsIter;
    private boolean extended;
    private Hashtable<Integer, ? extends Map<grammar, Long>> ht;
    private HashSet<Integer> hs;
    private List<Integer> reqcatlist;

    protected AddedRemovedResponse(Hashtable<Integer, ? extends Map<grammar, Long>> ht, List<Integer> catlist, int state, boolean doItem, int min, int max)
    {
        Map<grammar, Long> tm;
        int inv;

        this.ht = ht;
        this.reqcatlist = catlist;
        this.treem = new TreeMap<grammar, Long>();

        // A null list keeps every label; a non-null one removes the other labels from the caller's
        // table.
        if (catlist != null)
        {
            this.hs = new HashSet<Integer>();
            Iterator<Integer> it = catlist.iterator();

            while (it.hasNext())
            {
                inv = getLabelId(it.next());
                this.hs.add(inv);
            }

            for (Enumeration<Integer> en = ht.keys(); en.hasMoreElements();)
            {
                inv = getLabelId(en.nextElement());

                if (!hs.contains(inv))
                    this.ht.remove(inv);
            }
        }

        if (state > 0)
        {
            for (Enumeration<Integer> en = this.ht.keys(); en.hasMoreElements();)
            {
                inv = getLabelId(en.nextElement());
                tm = this.ht.get(inv);
                tsiDb.Meta.removeInactive(tm, inv, doItem, state);
            }
        }

        for (Enumeration<Integer> en = this.ht.keys(); en.hasMoreElements();)
        {
            inv = getLabelId(en.nextElement());
            tm = this.ht.get(inv);
            this.treem.putAll(tm);
        }

        // Prepares the iterator so hasNext does not throw right after construction.
        reset();
    }

    public int size()
    {
        return this.treem.size();
    }

    public void append(int state, boolean doItem, int min, int max)
    {
        int inv;
        Map<grammar, Long> tm;

        if (this.reqcatlist != null)
        {
            for (Enumeration<Integer> en = this.ht.keys(); en.hasMoreElements();)
            {
                inv = getLabelId(en.nextElement());

                if (!this.hs.contains(inv))
                    this.ht.remove(inv);
            }
        }

        if (state > 0)
        {
            for (Enumeration<Integer> en = this.ht.keys(); en.hasMoreElements();)
            {
                inv = getLabelId(en.nextElement());
                tm = this.ht.get(inv);
                tsiDb.Meta.removeInactive(tm, inv, doItem, state);
            }
        }

        for (Enumeration<Integer> en = this.ht.keys(); en.hasMoreElements();)
        {
            inv = getLabelId(en.nextElement());
            tm = this.ht.get(inv);
            this.treem.putAll(tm);
        }

        // Reported through extendedSliceToSatisfyMinimum.
        this.extended = true;
        this.results = null;
        reset();
    }

    public boolean extendedSliceToSatisfyMinimum()
    {
        return this.extended;
    }

    public boolean hasNext()
    {
        if (this.resultsIter == null)
            throw new IllegalStateException();

        return this.resultsIter.hasNext();
    }

    public Result nextResult()
    {
        // Follows the iterator contract and throws NoSuchElementException past the last entry.
        Map.Entry<grammar, Long> resultData = this.resultsIter.next();
        return new SimpleResult(resultData.getKey(), resultData.getValue());
    }

    public void reset()
    {
        if (this.results == null)
            this.results = this.treem.descendingMap().entrySet();

        this.resultsIter = this.results.iterator();
    }

    // helper methods

    private boolean labelChangeInEntry(Long fqitemid, Integer label)
    {
        Map<grammar, Long> tempmap;
        // True when the label's map holds the item id among its values, found by a linear scan of
        // that map.
        tempmap = this.ht.get(label);

        if (tempmap == null)
            return false;

        return tempmap.containsValue(fqitemid);
    }

    /**
     * Needs a non-null requested list. The first loop gives one code per entry of catlist, in
     * order. Requested labels that are missing from catlist but hold the item are then appended to
     * the caller's catlist with a removed code, so the codes stay parallel to it. Example: catlist
     * [3,7], requested [3,9], status 5, and the item is in the maps for 3 and 9: this gives [1,0],
     * then 9 is appended and the result is [1,0,11].
     */
    public List<Integer> includeRequestedCategoriesAndDetermineStati(Long fqitemid, List<Long> catlist, int status)
    {
        int cur;
        List<Integer> stati = new ArrayList<Integer>();
        Iterator<Long> catIter = catlist.iterator();

        while (catIter.hasNext())
        {
            cur = getLabelId(catIter.next());

            if (this.reqcatlist.contains(cur))
            {
                if (labelChangeInEntry(fqitemid, cur))
                    stati.add(ADD(status));
                else
                    stati.add(UNC);
            }
            else
                stati.add(UNC);
        }

        Iterator<Integer> reqCatIter = this.reqcatlist.iterator();

        while (reqCatIter.hasNext())
        {
            cur = getLabelId(reqCatIter.next());
            // catlist holds Long values, and an Integer 9 is never equal to a Long 9, so contains
            // needs the widened value.
            Long longCur = (long)cur;

            if (!catlist.contains(longCur))
            {
                if (labelChangeInEntry(fqitemid, cur))
                {
                    catlist.add((long) cur);
                    stati.add(REM(status));
                }
            }
        }

        return stati;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("arr = ");
        // Uses up the shared iterator, so a caller must call reset before iterating again.
        reset();

        while (this.hasNext())
        {
            sb.append(nextResult());
            sb.append(' ');
        }

        sb.append('\n');
        return sb.toString();
    }
}
