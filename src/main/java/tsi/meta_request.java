/*
 * Produces a date-ordered stream of journal entry FQIDs by merging the ID lists of every
 * registered data handler, reading each list in windows of SEEK_BUFFER entries. getnext keeps at
 * most one pending candidate per handler and filters candidates through the meta object's date
 * check and through isWanted on this request and each parent. It then returns the earliest
 * candidate by raw message date, or the latest when FLAG_DESCENDING is set. fill calls getnext
 * repeatedly to collect up to max_results IDs, applies offset skipping, and probes once more to
 * set FLAG_MORE_RESULTS_AVAIL. Handlers must be added and setMeta called before fill, because
 * getnext uses metaobj for every candidate it pulls.
 */
package tsi;

import com.bralatix.sdk.util.ThreadLocalData;

import core.traction.journal.RequestModerationParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tsi.datamgr.dataHandler;

public class meta_request
{
    protected meta metaobj;
    /**
     * Number of IDs read from a data handler per window, and the initial capacity of each
     * handler's buffer.
     */
    public static final int	SEEK_BUFFER = 50;

    daterange	dt;
    int		flags;
    int		min_results;
    int		max_results;
    public static final int FLAG_ASCENDING = 0x01;
    public static final int FLAG_DESCENDING = 0x02;
    
    /**
     * Set by fill when a probe made after reaching max_results finds another matching entry;
     * cleared at the start of each fill.
     */
    public static final int FLAG_MORE_RESULTS_AVAIL = 0x4000;
    
    /**
     * getnext does not store this bit in flags; it ORs it into the flags passed to datecheck while
     * fewer than min_results entries have been returned.
     */
    public static final int FLAG_DISABLE_LOWER_CHECK = 0x8000;

    /**
     * No code in this class tests these bits; setUserFlag, getUserFlag and clearUserFlag accept
     * any mask.
     */
    public static final int FLAG_USR1 = 0x010000;
    public static final int FLAG_USR2 = 0x020000;
    public static final int FLAG_USR3 = 0x040000;

    /**
     * -1 means no seek. Otherwise, before returning anything, each handler steps over entries
     * whose date is not past this entry's date in the scan direction.
     */
    long	seek_fqid;
    /**
     * Number of leading results fill discards, honoured only when seek_fqid is -1. fill decrements
     * the field itself, so the offset is spent after one fill.
     */
    int		skip_offset;
    /**
     * Results added during the current fill; getnext compares it against min_results.
     */
    private int 	ret_count;
    private static final long NO_RESULT = -1;

    /**
     * Read cursor over one handler's ID list for one key. current_seek is the list index of the
     * next entry to take, or -1 before the first getCount. maxcnt is the list length, or -1 once
     * the cursor is exhausted. ar and arpos hold the current window and the position in it, where
     * arpos -1 forces a reload. last_id is the candidate held between getnext calls, or NO_RESULT
     * when a new one must be pulled.
     */
    class dh_obj
    {
        dataHandler<List<Long>> dh;
        int			key;
        int			current_seek;
        int			maxcnt;
        int			seekdone;
        long		last_id;
        ArrayList<Long>	ar;
        int		arpos;
    }

    /**
     * Request this one was copied from; getnext requires every request up this chain to accept an
     * ID.
     */
    private meta_request mr_parent = null;
    private ArrayList<dh_obj> dha;
    private RequestModerationParameters moderationParams;

    public meta_request(
            daterange idt,
            int iflags,
            int imin,
            int imax,
            RequestModerationParameters moderationParams)
    {
        dt = idt;
        flags = iflags;
        min_results = imin;
        max_results = imax;
        this.moderationParams = moderationParams;
        dha = null;
        metaobj = null;
        seek_fqid = -1;
        skip_offset = -1;
        ret_count = 0;

        mr_parent = null;
    }

    public meta_request(meta_request orig)
    {
        dt = orig.dt;
        flags = orig.flags;
        min_results = orig.min_results;
        max_results = orig.max_results;
        // Reference assignment: the copy shares the same handler list and cursors, so reading
        // through either request advances both.
        dha = orig.dha;
        metaobj = orig.metaobj;
        seek_fqid = orig.seek_fqid;
        skip_offset = orig.skip_offset;
        ret_count = orig.ret_count;

        mr_parent = orig;
        this.moderationParams = orig.moderationParams;
    }

    /**
     * Describes the request parameters of this instance.
     */
    @Override
    public String toString()
    {
        StringBuilder ret = new StringBuilder();
        ret.append(this.getClass().getSimpleName());
        ret.append(":{");
        // Minimum, start FQID and start offset appear only when set: min when above 0, the other
        // two when not -1.
        if (dt != null)
        {
            ret.append("date=");
            ret.append(dt.toSdkString());
            ret.append(",");
        }
        ret.append("flags=");
        ret.append(flags);
        if (min_results > 0)
        {
            ret.append(",");
            ret.append("min=");
            ret.append(min_results);
        }
        ret.append(",");
        ret.append("max=");
        ret.append(max_results);
        if (seek_fqid != -1)
        {
            // The start FQID has been set.
            ret.append(",");
            ret.append("start FQID=");
            ret.append(seek_fqid);
        }
        if (skip_offset != -1)
        {
            // The start offset has been set.
            ret.append(",");
            ret.append("start offset=");
            ret.append(skip_offset);
        }
        ret.append("}");
        return ret.toString();
    }

    public daterange getDateRange()
    {    	
        return dt;
    }

    /**
     * The cursor starts unread, and the first getnext fetches the count. Handlers are compared in
     * insertion order, so on equal dates the earlier-added handler's candidate wins.
     */
    protected void addDataHandler(dataHandler<List<Long>> d, int key)
    {
        if (dha == null)
            dha = new ArrayList<dh_obj>();
        dh_obj dho = new dh_obj();
        dho.dh = d;
        dho.key = key;
        dho.current_seek = -1;
        dho.maxcnt = 0;
        dho.last_id = NO_RESULT;
        dho.ar = new ArrayList<Long>(SEEK_BUFFER);
        dho.arpos = -1;
        dho.seekdone = 0;
        dha.add(dho);
    }


    public void setSeekFqid(long mid, int soffset)
    {
        // Any value other than -1 turns off the offset skipping in fill, even though soffset is
        // still stored.
        seek_fqid = mid;
        skip_offset = soffset;
    }

    
    public long getSeekFqid()
    {
        return seek_fqid;
    }

    public void setMeta(meta m)
    {
    	metaobj = m;
    }

    public void setUserFlag(int fbit)
    {
        flags |= fbit;
    }

    public int getUserFlag(int fbit)
    {
        // Returns the masked bits, not a boolean: nonzero means at least one bit of fbit is set.
        return flags & fbit;
    }
    
    public void clearUserFlag(int fbit)
    {
        flags &= ~fbit;
    }

    public boolean hasMoreResults()
    {
        return (flags & FLAG_MORE_RESULTS_AVAIL) != 0;
    }

    /**
     * Returns the next FQID in merge order, or NO_RESULT when no handler has a candidate left.
     * Each handler without a pending candidate is advanced until it yields one that passes the
     * filters or runs out; each '--i; continue' makes the loop visit the same handler again.
     * Candidates are then compared by date.
     */
    private long getnext() throws IOException
    {
        Long ob;
        long omessid;

        long retval = NO_RESULT;
        int retpos = -1;
        journal_entry retje = null;
        for (int i = 0; dha != null && i < dha.size(); i++)
        {
            dh_obj dobj = dha.get(i);
            if (dobj.last_id == NO_RESULT)
            {
                // A negative maxcnt marks the handler as exhausted, so it contributes nothing
                // further.
                if (dobj.maxcnt < 0)
                    continue;
            
                int seekpos = 0;
            	if ((flags & FLAG_DESCENDING) != 0)
                {
                    // First visit: start at the last index and walk down toward 0.
                    if (dobj.current_seek == -1)
                    {
                        dobj.maxcnt = dobj.dh.getCount(dobj.key);
                        dobj.current_seek = dobj.maxcnt - 1;
                        if (dobj.maxcnt <= 0)
                        {
                            dobj.maxcnt = -1;
                            continue;
                        }
                    }
                    else if (dobj.current_seek == 0)
                        dobj.maxcnt = -1;

                    if (dobj.arpos == -1)
                    {
                        // The window ends at current_seek and reaches SEEK_BUFFER entries back,
                        // clamped at index 0. With 120 entries the windows are 70..119, 20..69 and
                        // then 0..19 (cnt 20). arpos starts at the window's last slot.
                        seekpos = (dobj.current_seek - SEEK_BUFFER) + 1;
                        int cnt = SEEK_BUFFER;
                        if (seekpos < 0)
                        {
                            seekpos = 0;
                            cnt = dobj.current_seek + 1;
                        }
                        dobj.ar.clear();
                        dobj.dh.readat(dobj.key, dobj.dh.computeBlockSize(), seekpos, cnt, dobj.ar);
                        dobj.arpos = cnt - 1;

                        if (dobj.ar.size() == 0)
                        {
                            dobj.maxcnt = -1;
                            continue;
                        }
                        
                        // if this is at the point of the seek date, then we have 
                        // to advance to the starting date.
                        if (seek_fqid != -1 && dobj.seekdone == 0)
                        {
                            ob = dobj.ar.get(0);
                            journal_entry jend = metaobj.getJournalEntry(ob);
                            journal_entry jseek = metaobj.getJournalEntry(seek_fqid);
                            // The comparisons treat index 0 as the window's oldest entry. If it
                            // predates the seek entry, the seek point lies inside this window, and
                            // entries dated at or after the seek date are stepped over from the
                            // top.
                            if (jend.msgDateRaw < jseek.msgDateRaw)
                            {
                                // we have stepped past the seek date.. do the longer 
                                // operation here..
                                for(;;)
                                {
                                    ob = dobj.ar.get(dobj.arpos);
                                    jend = metaobj.getJournalEntry(ob);
                                    if (jend.msgDateRaw < jseek.msgDateRaw)
                                        break;
                                    --dobj.arpos;
                                    --dobj.current_seek;
                                }
                                dobj.seekdone = 1;
                            }
                            else
                            {
                                // we have yet to step close enough to the seek date.. 
                                // drop this seek buffer and start here..
                                dobj.arpos = -1;
                                // The window is discarded and current_seek moves below it; '--i'
                                // then reads the next lower window from the same handler.
                                dobj.current_seek -= cnt;
                                if (dobj.current_seek < 0)
                                {
                                    dobj.maxcnt = -1;
                                }
                                --i;
                                continue;
                            }
                        }
                    }


                    // Postfix decrement: after index 0 is taken, arpos becomes -1, so the next
                    // pull reloads a window.
                    ob = dobj.ar.get(dobj.arpos--);
                    --dobj.current_seek;

                    if (dobj.current_seek < 0)
                        dobj.maxcnt = -1;

                }
            	else 
                {
                    if (dobj.current_seek == -1)
                    {
                        // First visit: record the list length and start at index 0.
                        dobj.maxcnt = dobj.dh.getCount(dobj.key);
                        dobj.current_seek = 0;
                        if (dobj.maxcnt <= 0)
                        {
                            dobj.maxcnt = -1;
                            continue;
                        }
                    }
                    else if (dobj.current_seek >= dobj.maxcnt)
                    {
                        dobj.maxcnt = -1;
                        continue;
                    }

                    if (dobj.arpos == -1)
                    {
                        seekpos = dobj.current_seek;
                        int cnt = SEEK_BUFFER;
                        // The last window is cut to what remains: with 120 entries the windows
                        // start at 0, 50 and 100, and the last one holds 20.
                        if (seekpos + cnt > dobj.maxcnt)
                            cnt = dobj.maxcnt - seekpos;

                        dobj.ar.clear();
                        dobj.dh.readat(dobj.key, dobj.dh.computeBlockSize(), seekpos, cnt, dobj.ar);
                        dobj.arpos = 0;

                        if (dobj.ar.size() == 0)
                        {
                            dobj.maxcnt = -1;
                            continue;
                        }

                        // if this is at the point of the seek date, then we have 
                        // to advance to the starting date.
                        if (seek_fqid != -1 && dobj.seekdone == 0)
                        {
                            ob = dobj.ar.get(cnt - 1);
                            journal_entry jend = metaobj.getJournalEntry(ob);
                            journal_entry jseek = metaobj.getJournalEntry(seek_fqid);
                            // Mirror of the descending seek step. If the window's last entry is
                            // newer than the seek entry, entries dated at or before the seek date
                            // are stepped over from the front. Otherwise current_seek jumps past
                            // the window and the same handler is retried.
                            if (jend.msgDateRaw > jseek.msgDateRaw)
                            {
                                // we have stepped past the seek date.. do the longer 
                                // operation here..
                                for(;;)
                                {
                                    ob = dobj.ar.get(dobj.arpos);
                                    jend = metaobj.getJournalEntry(ob);
                                    if (jend.msgDateRaw > jseek.msgDateRaw)
                                        break;
                                    dobj.arpos++;
                                    dobj.current_seek++;
                                }
                                dobj.seekdone = 1;
                            }
                            else
                            {
                                // we have yet to step close enough to the seek date.. 
                                // drop this seek buffer and start here..
                                dobj.arpos = -1;
                                dobj.current_seek += cnt;
                                --i;
                                continue;
                            }
                        }
                    }

                    ob = dobj.ar.get(dobj.arpos++);
                    // The window has been used up, so the next pull reads a new one.
                    if (dobj.arpos >= dobj.ar.size())
                        dobj.arpos = -1;

                    dobj.current_seek++;
                }
            	omessid = ob;
            
                // A local copy is used, so FLAG_DISABLE_LOWER_CHECK reaches datecheck only while
                // the minimum count is unmet and is never stored in flags.
                int tflag = flags;
                if (min_results > 0 && ret_count < min_results)
                    tflag |= FLAG_DISABLE_LOWER_CHECK;
                // A rejected ID is dropped, and '--i' retries this handler for its next entry.
                if (metaobj.datecheck(omessid, dt, tflag) == false)
                {
                    --i;
                    continue;
                }

                boolean wanted = false;
                // Walks from this request up through mr_parent. The ID is wanted only if every
                // request in the chain accepts it, and the first rejection stops the walk.
                for(meta_request tmr = this; ; tmr = tmr.mr_parent)
                {
                    if (tmr.isWanted(ob) == true)
                    {
                        if (tmr.mr_parent == null)
                        {
                            wanted = true;
                            break;
                        }
                        continue;
                    }
                    break;
                }
                if (wanted == false)
                {
                    --i;
                    continue;
                }

                // Becomes this handler's candidate and stays here across calls until it wins the
                // comparison below.
                dobj.last_id = ob;
            }
            // Only handlers holding a candidate reach this point; the first one becomes the
            // provisional result.
            if (retval == NO_RESULT)
            {
                retval = dobj.last_id;
                retpos = i;
                retje = metaobj.getJournalEntry(dobj.last_id);
            }
            else
            {
                journal_entry je = metaobj.getJournalEntry(dobj.last_id);
            	// Descending keeps the newest date and ascending the oldest. Because the
            	// comparisons are strict, ties keep the earlier handler.
            	if ((flags & FLAG_DESCENDING) != 0)
                {
                    if (je.msgDateRaw > retje.msgDateRaw)
                    {
                        retval = dobj.last_id;
                        retpos = i;
                        retje = je;
                    }
                }
            	else 
                {
                    if (je.msgDateRaw < retje.msgDateRaw)
                    {
                        retval = dobj.last_id;
                        retpos = i;
                        retje = je;
                    }
                }           
            }            
        }

        // Only the winner's candidate is consumed; the other handlers keep theirs to be compared
        // again on the next call.
        if (retval != NO_RESULT)
        {
            dh_obj dobj = dha.get(retpos);
            dobj.last_id = NO_RESULT;
        }

        return(retval);
    }

    /**
     * Fills the collection with the FQIDs matching this request.
     */
    protected void fill(Collection<? super Long> o) throws IOException
    {
        // ret_count is reset so that the min_results check in getnext counts only this fill's
        // results.
        long l = NO_RESULT;
        clearUserFlag(FLAG_MORE_RESULTS_AVAIL);
        ret_count = 0;
        
        while (max_results == -1 || ret_count < max_results)
        {
            l = getnext();
            if (l == NO_RESULT)
                break;
            // Offset paging applies only without a seek FQID, and skipped results do not count
            // toward max_results.
            if (seek_fqid == -1 && skip_offset > 0)
            {
                --skip_offset;
                // Checks for a request timeout once per 16384 skips, each time the remaining count
                // equals 0x2000 modulo 0x4000, e.g. when it drops from 8193 to 8192.
                if ((skip_offset & 0x3FFF) == 0x2000)
                    ThreadLocalData.checkForRequestTimeout();
                continue;
            }

            o.add(l);
            ++ret_count;
        }
        
        //* Check if there are more journal entries that exist for this request.
        //* Since filters are applied, the getnext() call will only return
        //* non-filtered results.
        if (l != NO_RESULT)
        {
            // The probe runs only when the loop stopped at max_results, not when getnext ran dry.
            // It consumes one entry from the cursors and discards it.
            clearUserFlag(FLAG_DISABLE_LOWER_CHECK);
            if ( getnext() != NO_RESULT)
                setUserFlag(FLAG_MORE_RESULTS_AVAIL);
        }
    }

    /**
     * An implementation of this method can refine the final set of query results by establishing fine-grained
     * filtering rules for the FQIDs returned in the query.
     */
    public boolean isWanted(long fqid)
    {
        // The base request adds no filtering; an ID is dropped if any request in the mr_parent
        // chain rejects it.
        return true;
    }
}
