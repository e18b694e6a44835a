/*
 * Turns a page name iterator into an entry iterator by looking up each name's entry in the journal
 * one step ahead of the caller. findNext prefetches the next entry into a field, so hasNext only
 * checks that field and nextEntry hands it out before fetching the following one. Construction
 * calls reset, which rewinds the page name iterator and prefetches the first entry.
 */
package core.traction.sdk.iter;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.GenericEntryIterator;
import com.bralatix.sdk.iter.PageNameIterator;

/**
 * This iterates PageName instances and provides the Entry iteration interface.
 */
public class PageNameToEntryIterator extends GenericEntryIterator
{   
    private final PageNameIterator iter;
    private final Journal journal;
    private final CJournalRequest jreq;
    
    private Entry next;
    
    public PageNameToEntryIterator(PageNameIterator iter, Journal journal, CJournalRequest jreq)
    {
        this.iter = iter;
        this.journal = journal;
        this.jreq = jreq;
        reset();
    }
    
    @Override
    public void reset()
    {
        iter.reset();
        this.next = findNext();
    }

    @Override
    public boolean hasNext()
    {
        return next != null;
    }

    @Override
    public Entry nextEntry()
    {
       // Past the end this returns null rather than throwing, since next is then null.
       Entry ret = next;
       next = findNext();
       return ret;
    }
    
    private Entry findNext()
    {
        while(iter.hasNext())
        {
            PageName name = iter.nextPageName();
            try
            {
                TractionId id = name.getTractionId();
                // Names without a valid id are skipped, and so are names whose lookup fails with a
                // journal or authentication error, so the loop moves on to the next name.
                if(id != null && id.isValid())
                {
                    return journal.getEntry(id, jreq);
                }
            }
            catch (JournalException | AuthenticationException e)
            {
                //swallow
            }
        }
        
        return null;
    }
    
    @Override
    public int getSortOrder()
    {
        return 2;
    }

}
