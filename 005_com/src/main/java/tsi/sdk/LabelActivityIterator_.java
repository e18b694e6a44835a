package tsi.sdk;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelActivity;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.iter.LabelActivityIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.util.NoOpParallelSort;
import com.bralatix.sdk.util.ParallelSort;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import tsi.admin.TsiDbJournalInfo;
import tsi.daterange;
import tsi.entry;
import tsi.meta_entry;
import tsi.tsiDb;

/**
 * Iterates over the activity (entry count, additions and removals) of a
 * set of labels within the focus range of the request.
 */
public class LabelActivityIterator_ extends AbstractTsiDbObjectIterator<LabelActivity> implements LabelActivityIterator
{
    // These parallel lists hold the label names and their counts.
    private Vector<String> catlist_ = new Vector<String>();
    private Vector<Integer> numlist_ = new Vector<Integer>();
    private ArrayList<Integer> addlist_ = new ArrayList<Integer>();
    private ArrayList<Integer> rmlist_ = new ArrayList<Integer>();

    private LabelActivity_ next_ = null;
    private int size_ = 0;
    private int curindex_ = 0;
    private int usageFlags_ = 0;

    /**
     * These elements may be arranged in sorted order. This field will be
     * populated with a {@link ParallelSort} instance to allow the cursor
     * to lookup stuff without having to further process various list's
     * inherent order.
     */
    private ParallelSort pSort_ = null;

    public LabelActivityIterator_(TsiDbJournalInfo journalInfo, JournalRequest_ jreq)
    {
        super(journalInfo, jreq);
        // This constructor leaves size_ at zero and pSort_ null, so findNext never reads pSort_
        // and the iterator is empty.
        next_ = null;
        size_ = 0;
    }

    public LabelActivityIterator_(TsiDbJournalInfo journalInfo,
                          JournalRequest_ jreq,
                          LabelNameIterator iter, int usageFlags,
                          int sort1, int sort2, int sort3, int sort4)
    {
        super(journalInfo, jreq);

        usageFlags_ = usageFlags;

        Vector<LabelName> cats = new Vector<LabelName>();
        Vector<String> catstrings = new Vector<String>();
        // Label objects and their names are collected in the same order so index k refers to one
        // label in both vectors.
        while (iter.hasNext())
        {
            LabelName n = iter.nextLabelName();
            cats.add(n);
            catstrings.add(n.getName());
        }

        // This guy will pre-populate this object.
        getActivity(cats, catstrings, sort1, sort2, sort3, sort4, jreq);

        // Must run after getActivity, which sets pSort_ and size_; findNext reads both.
        next_ = findNext();
    }


        public LabelActivityIterator_(TsiDbJournalInfo journalInfo, JournalRequest_ jreq, LabelName[] labels,
                              int usageFlags,
                              int sort1, int sort2, int sort3, int sort4)
    {
        super(journalInfo, jreq);

        usageFlags_ = usageFlags;

        Vector<LabelName> cats = new Vector<LabelName>();
        Vector<String> catstrings = new Vector<String>();
        int sz = labels.length;

        // Same order rule as the iterator constructor: cats and catstrings share indices.
        for (int i = 0; i < sz; i++)
        {
            cats.add(labels[i]);
            catstrings.add(labels[i].getName());
        }

        // This guy will pre-populate this object.
        getActivity(cats, catstrings, sort1, sort2, sort3, sort4, jreq);

        next_ = findNext();
    }

    /**
     * Walks the buffered label lists in sorted order and finds the next
     * label that should be returned.
     */
    private LabelActivity_ findNext()
    {
        LabelActivity_ ret = null;

        while(curindex_ < size_  && ret == null)
        {

            // Translate the current sequential access index into
            // the possibly non-sequential index value that we'll
            // use to pull out the next sorted label name. By
            // this, we never actually change the order of
            // the individual lists but instead arrange to access
            // all of them in sequential order through the
            // sorted index.
            int redirectIndex = pSort_.getSortedIndex(curindex_);

            // Grab the current label entry and all its related data stored
            // in various shiny lists
            //
            String curlabel = catlist_.get(redirectIndex);
            int num = numlist_.get(redirectIndex);
            int add = addlist_.get(redirectIndex);
            int rm = rmlist_.get(redirectIndex);

            // Advanced before the skip test so a skipped label is not read again.
            curindex_++;

            // Skip labels without any activity unless flag 1 is set.
            if (num == 0 && add == 0 && rm == 0 && (usageFlags_ & 1) == 0)
                continue;

            LabelName_ cur = jreq.project().getLabelName(curlabel);

            // Labels that no longer resolve are dropped silently, so fewer items may come back
            // than size_.
            if (cur.isValid())
                ret = new LabelActivity_(cur, num, add, rm, jreq);
       }

        return ret;
    }

    /**
     * Uses {@link tsiDb} to look up the entry counts and the added and
     * removed counts of the labels, then sets up the requested ordering.
     */
    private void getActivity(Vector<LabelName> cats, Vector<String> catstrings,
                            int sort1, int sort2, int sort3, int sort4,
                            JournalRequest_ req)
    {
        try
        {


        TractionSecurityManager_ security = (TractionSecurityManager_) req.ctx.getSecurityManager();
        // added data from newspage stuff instead
        Project_ proj = (Project_) req.getProject();
        Vector<String> temp = new Vector<String>();
        temp.add(proj.getName());

        daterange ddr = new daterange(req.getFocusRange());
        ddr.cvtDate2Ind((short) req.projectId());
        Hashtable<Integer, Map<meta_entry, Long>>[] activity = null;
        try
        {
           // On failure the error is logged, and rethrown when there are labels to look up.
           activity = tsiDb.Meta.findNewspageInfo(ddr, false, req);
        }
        catch (IOException e)
        {
            Debug.logWarning(Debug.sdk, e, "Unexpected error looking up label activity (meta.findNewspageInfo)");
            if (!cats.isEmpty())
                throw new TractionRuntimeException(e);
        }
        Set<String> projs = Collections.singleton(proj.getName());
        Vector <Vector<Long>> entries = new Vector<Vector<Long>>();
        try
        {
            daterange dr = new daterange(req.getFocusRange());
            short projid = (short) jreq.projectId();
            tsiDb.Meta.cvtDate2Ind(projid, dr);
            // Fills catlist_ and entries in step; entries is then indexed by the position in cats,
            // so both must list labels in the same order.
            tsiDb.Meta.findCategoryActivity(
                    projs,catstrings,dr,
                    false, catlist_, entries, req);
        }
        catch (IOException e)
        {
            Debug.logWarning(Debug.sdk, e, "Unexpected error looking up label activity (meta.findCategoryActivity)");
            if (!cats.isEmpty())
                throw new TractionRuntimeException(e);
        }
        // Populates numlist based on present categories
        // for correct count to the newspage data
        // only secured against records user as access to
        int sz = cats.size();
        // An entry counts only if the current user may access it, so counts can be lower than the
        // raw hits.
        for (int k = 0; k < sz; k++)
        {
            Vector<Long> curlist = entries.get(k);
            int count = 0;
            for (int x = 0; x < curlist.size(); x++)
            {
                if (security.checkAccessFQID(curlist.get(x)))
                    count++;
            }
            numlist_.add(count);
        }

        // Used to eliminate counting multiple times if an entry has
        // multiple occurrences of the same name in the metadata
        HashSet<Long> hash = new HashSet<Long>();

        // Populates addlist_ and rmlist_
        // Only entries the current user has access to are counted.
        for (int j = 0; j < sz; j++)
        {
            LabelName_ cname = (LabelName_) cats.elementAt(j);
            Long s = new Long(cname.catid());

            // Slot 1 holds additions and slot 4 removals, keyed by category id.
            Map<meta_entry, Long> added = activity[1].get(s);
            Map<meta_entry, Long> remed = activity[4].get(s);

            // Cleared per label and per list, so duplicates are removed only within one label's
            // additions or removals.
            hash.clear();
            int addednum = 0;
            if (added != null)
            {
                for (Iterator<Map.Entry<meta_entry, Long>> iter = added.entrySet().iterator(); iter.hasNext();)
                {
                    Map.Entry<meta_entry, Long> me = iter.next();
                    Long curentry = me.getValue();
                    long fqid = curentry.longValue();

                    if (security.checkAccessFQID(fqid))
                    {
                        // Getting the message just to get its id. If there were
                        // no ids then I wouldn't have to get the message.
                        entry msg = Entry_.getEntry(fqid, 7, req);
                        Long msg_id = new Long(msg.getFqid());
                        // If this entry was not already added, then we have a new entry
                        if (hash.add(msg_id))
                        {
                            addednum++;
                        }
                    }
                }
            }

            hash.clear();
            int remednum = 0;
            if (remed != null)
            {
                for (Iterator<Map.Entry<meta_entry, Long>> iter = remed.entrySet().iterator(); iter.hasNext();)
                {
                    Map.Entry<meta_entry, Long> me = iter.next();
                    Long curentry = me.getValue();
                    long fqid = curentry.longValue();

                    if (security.checkAccessFQID(fqid))
                    {
                        // Getting the message just to get its id. If there were
                        // no ids then I wouldn't have to get the message.
                        entry msg = Entry_.getEntry(fqid, 7, req);
                        Long msg_id = new Long(msg.getFqid());
                        // If this entry was not already added, then we have a new entry
                        if (hash.add(msg_id))
                        {
                            remednum++;
                        }
                    }
                }
            }
            // addlist_ and rmlist_ get one element per label, so they line up with numlist_.
            addlist_.add(new Integer (addednum));
            rmlist_.add(new Integer (remednum));
            }

            // A first key of 0 means no sort; later keys are only looked at when the first is set.
            if (sort1 != 0)
            {
                final ArrayList<List<?>> lists = new ArrayList<List<?>>();
                final ArrayList<Comparator<?>> comps = new ArrayList<Comparator<?>>();
                final ArrayList<Boolean> revFlags = new ArrayList<Boolean>();


                // Calculate the ordering we want based on the options
                // passed in. This method uses the {@link
                // com.bralatix.sdk.util.ParallelSort} class to
                // represent the required re-ordering of
                // lists that must be satisfied before any elements can
                // be returned to the caller.
                //
                final int[] sortArray = new int[] {
                    sort1, sort2, sort3, sort4
                };
                // Up to four keys, earliest first; even codes reverse the matching odd code. Keys
                // 4,1 mean count descending, then name ascending.
                for(int q=0;q<4;q++)
                {
                    switch(sortArray[q])
                    {
                    case 1:
                        lists.add(catlist_);
                        comps.add(String.CASE_INSENSITIVE_ORDER);
                        revFlags.add(new Boolean(false));
                        break;

                    case 2:
                        lists.add(catlist_);
                        comps.add(String.CASE_INSENSITIVE_ORDER);
                        revFlags.add(new Boolean(true));
                        break;

                    case 3:
                        lists.add(numlist_);
                        // A null comparator leaves the integer lists to be sorted by their natural
                        // order.
                        comps.add(null);
                        revFlags.add(new Boolean(false));
                        break;

                    case 4:
                        lists.add(numlist_);
                        comps.add(null);
                        revFlags.add(new Boolean(true));
                        break;

                    case 5:
                        lists.add(addlist_);
                        comps.add(null);
                        revFlags.add(new Boolean(false));
                        break;

                    case 6:
                        lists.add(addlist_);
                        comps.add(null);
                        revFlags.add(new Boolean(true));
                        break;

                    case 7:
                        lists.add(rmlist_);
                        comps.add(null);
                        revFlags.add(new Boolean(false));
                        break;

                    case 8:
                        lists.add(rmlist_);
                        comps.add(null);
                        revFlags.add(new Boolean(true));
                        break;

                    // Zero and unknown codes add no key, so the lists passed to ParallelSort can
                    // hold fewer than four.
                    default:
                        // Ah... nothing we're done.
                        break;
                    }
                }

                // Construct the parallel sort object that implements
                // the access manager.
                //
                pSort_ = new ParallelSort(lists, comps, revFlags);

            } // of if(sort1 != 0)
            else
            {
                // Dummy sort object. 
                pSort_ = new NoOpParallelSort();
            }


            // size_ counts the labels processed, and findNext walks indices below it.
            size_ = addlist_.size();  // Could use catlist_ too

        }
        catch(EntryOutOfRangeException e)
        {
            throw new TractionRuntimeException(e);
        }
    }

    public LabelActivity nextLabelActivity()
    {
        LabelActivity ret = next_;
        // Once exhausted, further calls return null without searching again.
        if (ret != null)
            next_ = findNext();
        return ret;
    }

    /**
     * @return true if there is another entry to be returned.
     * from {@link #nextLabelActivity()}
     * */
    public boolean hasNext()
    {
        return next_ != null;
    }

    /** Prepares the state of the iterator for a new enumeration. */
    public void reset()
    {
        // Keeps the buffered counts and sort; only the walk starts over.
        curindex_ = 0;
        next_ = findNext();
    }

    public LabelActivity next()
    {
        return nextLabelActivity();
    }
}
