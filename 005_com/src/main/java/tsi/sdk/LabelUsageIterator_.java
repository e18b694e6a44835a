package tsi.sdk;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelUsage;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.LabelName_;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.Vector;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;
import tsi.daterange;
import tsi.tsiDb;

/**
 * Iterates over the usage of a set of labels within the focus range of
 * the request, optionally ordered by activity.
 */
public class LabelUsageIterator_ extends AbstractTsiDbObjectIterator<LabelUsage> implements LabelUsageIterator
{
    // These parallel vectors hold the label names and the entries using them.
    private Vector<String> catlist_ = new Vector<String>();
    private Vector<Vector<Long>> hitlist_ = new Vector<Vector<Long>>();
    private LabelUsage_ next_ = null;
    private int size_ = 0;
    private int curindex_ = 0;
    private int usageFlags_ = 0;
    private boolean sortedByActivity_ = false;

    // Keeps pipeline of the already-sorted lists of usage information.
    private int sortedListCursor_ = 0;
    private Vector<LabelUsage_> sortedList_;
    private int sortedListSize_ = 0;

    public LabelUsageIterator_(TsiDbJournalInfo journalInfo, JournalRequest_ jreq )
    {
        super(journalInfo, jreq);
        next_ = null;
        size_ = 0;
    }

    public LabelUsageIterator_(TsiDbJournalInfo journalInfo, JournalRequest_ jreq, LabelNameIterator iter,
            int usageFlags)
    {
        super(journalInfo, jreq);

        Project curproj = jreq.getProject();
        Vector<String> cats = new Vector<String>();
        while (iter.hasNext())
        {
            cats.addElement(iter.nextLabelName().getName(curproj));
        }

        start(usageFlags, cats, jreq);
    }

    /**
     * Takes the usage flags, looks up the activity of the given labels and readies the first
     * label usage.
     */
    private void start(int usageFlags, Vector<String> cats, JournalRequest_ jreq)
    {
        usageFlags_ = usageFlags;
        // Flag 2 asks for most-active-first order, which needs every row built up front.
        sortedByActivity_ = (usageFlags_ & 2) != 0;
        getActivity(cats, jreq);
        if(sortedByActivity_)
            getAllSorted();
        next_ = findNext();
    }

    /**
     * Enumerates all of the matching label usages up front and sorts
     * them with the most active first. This must be done before any
     * record can be visited by the caller.
     */
    private void getAllSorted()
    {
        sortedList_ = new Vector<LabelUsage_>();

        // Just run through the fetch loop and collect everything.
        for(LabelUsage_ nextInList = findNext_() ;
                nextInList != null ;
                nextInList = findNext_())
        {
            sortedList_.add(nextInList);
        }

        sortedListSize_ = sortedList_.size();

        // Sort the list.
        //
        Collections.sort(sortedList_, MOST_ACTIVE_FIRST);

        // Ready the cursor
        //
        sortedListCursor_ = 0;
    }

    public LabelUsageIterator_(TsiDbJournalInfo journalInfo, JournalRequest_ jreq, LabelName[] labels, int usageFlags)
    {
        super(journalInfo, jreq);

        Project curproj = jreq.getProject();
        Vector<String> cats = new Vector<String>();
        int sz = labels.length;
        for (int i = 0; i < sz; i++)
        {
            cats.addElement(labels[i].getName(curproj));
        }
        start(usageFlags, cats, jreq);
    }

    /**
     * Returns the next label usage, either from the pre-sorted list when
     * ordering by activity or straight from the buffered lists otherwise.
     */
    private LabelUsage_ findNext()
    {
        // Sorted mode reads only the list built by getAllSorted; a null list would throw.
        if (sortedByActivity_)
        {
            return nextFromSortedList();
        }

        return findNext_();
    }

    /**
     * This method should only be used when ordering by activity. It walks
     * the pre-sorted list and returns records to the client.
     */
    private LabelUsage_ nextFromSortedList()
    {
        if (sortedListCursor_ < sortedListSize_)
            return (LabelUsage_) sortedList_.get(sortedListCursor_++);

        // Done
        return null;
    }

    private LabelUsage_ findNext_()
    {
        LabelUsage_ ret = null;
        while (curindex_ < size_ && ret == null)
        {

            String curlabel = catlist_.elementAt(curindex_);
            Vector<Long> curhits = hitlist_.elementAt(curindex_);

            curindex_++;

            // Skip labels without hits unless flag 1 is set; "response"
            // labels without hits are always skipped.
            if (curhits.size() == 0 && ((usageFlags_ & 1) == 0 || curlabel.startsWith("response")))
                continue;

            LabelName_ cur = jreq.project().getLabelName(curlabel);

            if (cur.isValid())
            {
                LabelUsage_ candidate = LabelUsage_.createInstance(journalInfo, jreq, cur, curhits);

                // Without flag 1, a label whose hits give no entry count, such as hits the user
                // cannot see, is skipped as well.
                if ((usageFlags_ & 1) == 0)
                {
                    // Without flag 1, labels with no visible entries are skipped.
                    //
                    if (candidate.getEntryCount() <= 0)
                    {
                        continue;
                    }
                }

                // Posted up.
                ret = candidate;
            }
            else
                Debug.logWarning("The label name " + curlabel + " does not appear to exist in the " +
                                 jreq.project() + " space.");
        }

        return ret;
    }

    /**
     * Uses {@link tsiDb} to look up the entries using each label within
     * the focus range of the request.
     */
    private void getActivity(Vector<String> cats, JournalRequest_ req)
    {
        // Do the search.
        Set<String> projs = Collections.singleton(req.getProject().getName());
        try
        {
            daterange dr = daterange.createDefaultInstance(jreq);
            short projid = (short) jreq.projectId();
            tsiDb.Meta.cvtDate2Ind(projid, dr);
            // On failure catlist_ stays empty, so size_ is 0 and iteration yields nothing.
            tsiDb.Meta.findCategoryActivity(projs, cats, dr, false,
                                            catlist_, hitlist_, req);
        }
        catch(IOException e)
        {
            Debug.logWarning(Debug.sdk, e, "Unexpected failure looking up label usage (meta.findCategoryActivity)");
        }

        size_ = catlist_.size();
    }

    public LabelUsage nextLabelUsage()
    {
        LabelUsage ret = next_;
        if (ret != null)
            next_ = findNext();
        return ret;
    }

    /**
     * @return true if there is another entry to be returned.
     * from {@link #nextLabelUsage()}
     * */
    public boolean hasNext()
    {
        return next_ != null;
    }

    /** Prepares the state of the iterator for a new enumeration. */
    public void reset()
    {
        // In sorted mode only the sorted cursor matters; curindex_ is reset for the unsorted walk.
        curindex_ = 0;

        if(sortedByActivity_)
            sortedListCursor_ = 0;

        next_ = findNext();
    }

    public LabelUsage next()
    {
        return nextLabelUsage();
    }

    /**
     * This guy implements the label name mostly just by calling its
     * super's guy. He modifies the short name by replacing each colon
     * separated level with a "--" prefix.
     */
    public static final class LabelNameForUsage extends TsiDbLabelName
    {

        public LabelNameForUsage(LabelName_ wrap)
        {
            super((int) wrap.catid());
        }

        public String getShortName()
        {
            String name = super.getShortName();
            String pre = "";
            int colon;
            // Each colon adds a "--" prefix and drops the text before it; "a:b:c" becomes "----c".
            while ((colon = name.indexOf(':')) != -1)
            {
                pre += "--";
                name = name.substring(colon + 1);
            }
            return pre + name;
        }
    }

    public static final class LabelHeadingForUsage extends TsiDbLabelName
    {
        private String name = null;
        private String rs = null;

        /** This guy implements the information for the headers when we
         provide them to the label usage panel. */
        public LabelHeadingForUsage(String name, String rs, LabelName_ first)
        {
            super((int) first.catid());
            this.name = name;
            this.rs = rs;
        }

        public String getShortName()
        {
            return name;
        }

        public String getName()
        {
            return rs;
        }
    }

    /**
     * Puts the most active label usage rows at the top.
     */
    private static final Comparator<LabelUsage_> MOST_ACTIVE_FIRST = new Comparator<LabelUsage_>()
    {
        public int compare(LabelUsage_ lu1, LabelUsage_ lu2)
        {
            // Order by entry count from most to least and break ties
            // using the short label name.
            //
            int c1 = lu1.getEntryCount();
            int c2 = lu2.getEntryCount();
            // Higher counts sort first; equal counts are ordered by short name, ignoring case.
            return c1 == c2 ? String.CASE_INSENSITIVE_ORDER.compare(lu1.getLabelName().getShortName(),
                                          lu2.getLabelName().getShortName()) :
                                          c1 > c2 ? -1 : 1;
        }

        /**
         * Note this comparator is equal only to itself.
         */
        public boolean equals(Object o)
        {
            return o == this;
        }

        public int hashCode()
        {
            return getClass().getName().hashCode();
        }
    };
}
