package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.log.Debug;

/**
 * A stacked entry format.
 * <p>
 * Whether it shows synthetic articles depends on the volume and the user's
 * preferences.
 */
public class StackedEntryFormat extends EntryFormat {
    
    /**
     * Cached per instance after the first request. Later requests reuse the first answer even if
     * their volume or user differs.
     */
    private Boolean showSynthetic_ = null;
    
    protected boolean showSynthetic(CJournalRequest jreq) {
        if (showSynthetic_ == null) {
            showSynthetic_ = getShowSyntheticValue(jreq);
        }
        return showSynthetic_;
    }
    
    /**
     * Determines whether synthetic entries are shown for the specified request.
     * 
     * @return <code>true</code> only for the 'c' and 'n' volumes when the user
     *         has not chosen to hide system articles.
     */
    protected boolean getShowSyntheticValue(CJournalRequest jrequest) {
        int reqVol = jrequest.getVolume();
        // Volumes are compared as characters; only 'c' and 'n' can show synthetic entries.
        switch (reqVol) {
            // these are the only volumes we currently do this for
        case 'c':
        case 'n':
            User user = jrequest.getUser();
            // The user's hide-system-articles preference turns synthetic entries off even in those
            // volumes.
            if (user.getUserPreferences(jrequest.getContext()).hideSystemArticles()) {
                Debug.sdk.println("StackedEntryFormat: Hiding synthetic entries for ", jrequest,
                    " because the user ", jrequest.getContext().getUser(), " has not elected to display them.");
                return false;
            } else {
                return true;
            }
        default:
            Debug.sdk.println("StackedEntryFormat: Hiding synthetic entries for ", jrequest,
                " because the volume is set to ", reqVol);
            return false;
        }
    }
    
    @Override
    public boolean includeMailHeaders(CJournalRequest jreq, Entry entry) {
        // Mail headers and entry blocks are included only for the 'c' and 'n' volumes, the same
        // volumes as synthetic entries.
        switch (jreq.getVolume()) {
        case 'c':
        case 'n':
            return true;
        default:
            return false;
        }
    }
    
    @Override
    public boolean includeEntryBlocks(CJournalRequest jreq, Entry entry) {
        switch (jreq.getVolume()) {
        case 'c':
        case 'n':
            return true;
        default:
            return false;
        }
    }
}
