package com.bralatix.sdk.sdl.tag;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

/**
 * Filter that modifies the Journal Iterator to return the Entries labeled with the
 * current Entry's label, if the current Entry matches the specified Entry Class and (optional)
 * Custom Entry Type being searched for.
 * 
 * @see {@link Scope#getCurrentEntry()}
 *
 */

@Beta
public class SimpleCustomEntryTaggedEntries extends SimpleCustomEntryRelatedEntries {
    
    public SimpleCustomEntryTaggedEntries() {
       
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.SimpleCustomEntryRelatedEntries#getRelatedEntryIterator(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.Entry, com.bralatix.sdk.CJournalRequest)
     */
    @Override
    protected final EntryIterator getRelatedEntryIterator(Scope scope,  Entry current, CJournalRequest localJreq) {    
        
        // Returns every Entry carrying the current Entry's label, run through the tag's own
        // journal request.
        return localJreq.getContext().getJournal().getLabeledEntries(current.getLabelName(), localJreq);
    }
    
    @Override
    protected String getCustomUrl(
        Scope scope, CJournalRequest stickyJreq,
        CJournalRequest localJreq, TractionUrlGenerator urlgen) {
                
        String ret = null;
        
        // A configured "type" makes this method defer to the inherited URL instead of building a
        // label view.
        String type = SimpleProperties.loadString(getEntriesConfiguration(),"type");
        //check if we override the default TYPE
        if (type != null) {
            ret = super.getCustomUrl(scope, stickyJreq, localJreq, urlgen);
        }
        else if (getCurrentEntry(scope) != null) {
            // Without a current Entry, ret stays null: the empty set keeps its own URL.
            // remove the rec and add a label condition
            TractionUrl url = urlgen.getUrl(scope.getContext()).copy();
            url.removeRec();
            url.setCat(getCurrentEntry(scope).getTractionId().getLabelName().getRapidSelectorFormat());
            ret = url.getUrlGenerator().view("cat");
        }
        return ret;
    }

}
