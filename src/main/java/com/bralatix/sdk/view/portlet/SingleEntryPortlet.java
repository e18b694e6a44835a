/*
 * Shows one entry identified by a traction id from the configuration rather than a list built from
 * a journal request. The entry is loaded lazily on first use and cached, shouldDisplay hides the
 * portlet when loading fails, and the title falls back to the entry's own title item when none is
 * configured.
 */
package com.bralatix.sdk.view.portlet;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ConfigStore;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.view.EntryFormat;

import java.io.IOException;

/**
 * A portlet that doesn't get built from a journal request -- just the one
 * top-level EntryFormat of the entry with the given ID.
 * 
 */
@Deprecated
public class SingleEntryPortlet extends Portlet
{
    public static final String KEY_TRACTION_ID = "tractionid";
    public String title_ = null;
    public String subtitle_;
    
    private TractionId id_ = null;
    private Entry entry_ = null;
    /**
     * Set before loading, so a missing id or a failed lookup is tried only once and later calls
     * return the cached null.
     */
    private boolean triedToLoad_ = false;
    
    public void init(PortletContext pcontext,
                     ConfigStore properties,
                     String rendersize)
    {
        super.init(pcontext, properties, rendersize);
        id_ = properties.getTractionId(KEY_TRACTION_ID);
        title_ = properties.getString(Portlet.KEY_TITLE);
        subtitle_ = properties.getString(Portlet.KEY_SUBTITLE);
    }

    private Entry entry()
    {
        if (!triedToLoad_) {
            triedToLoad_ = true;
            if (id_ != null) {
                Context context = pcontext.getContext();
                // Works on a copy of the context's default request, so these settings stay local
                // to this lookup.
                JournalRequest jreq = context.getDefaultJournalRequest().copy();
                jreq.setVolume('n');
                jreq.setEntryFormat(new EntryFormat());
                jreq.setSearchActive(false);
                jreq.setMaximumImageDimensions(Dimensions.getInstanceInPixels(150, -1));
                try {
                    entry_ = context.getJournal().getEntry(id_, jreq);
                }
                catch (TractionException te) {
                    // ignore; the entry stays null
                }
            }
        }

        return entry_;
    }

    /**
     * Return the single entry this portlet will show.
     */
    public Entry getSingleEntry()
    {
        return this.entry();
    }
    
    public boolean shouldDisplay()
    {
        // Triggers the lazy load if it has not happened yet.
        return entry() != null;
    }

    public String getTitle()
    {
        if (title_ == null) {
            // Caches the entry's title in title_, so later calls skip the lookup.
            title_ = entry().getTitleItem().getContent();
        }
        return title_;
    }

    public String getTitleLink()
    {
        // Links to the single-entry URL for the configured id, even if the entry failed to load.
        return (id_ != null)? pcontext.getContext().getUrl().getUrlGenerator().singleEntry(id_) : null;
    }

    public String getSubTitle()
    {
        return subtitle_;
    }

    public String getSubTitleLink()
    {
        return null;
    }

    public void generate() throws java.io.IOException
    {
        pcontext.getPortletAssembly().getPortletPrinter().printPortlet(rendersize);
    }
}
