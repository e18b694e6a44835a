package com.bralatix.sdk.view.portlet;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.config.ConfigStore;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.FilteringEntryIterator;

/**
 * A portlet that displays a list of Entrys.
 */
@Deprecated
public abstract class EntryListPortlet extends Portlet
{
    /**
     * Return the journal request that describes the Entrys to show in
     * this EntryList.
     */
    public abstract CJournalRequest getJournalRequest();

    public final EntryIterator getEntries() {
        // Subclasses supply the raw entries; this final method only decides whether to wrap them.
        EntryIterator iter = subclass_get_entries();
        if (getAllowDuplicates()) return iter;
        else {
            // Each call builds a fresh filter, but ids registered in the shared data persist, so
            // entries shown by earlier portlets are dropped.
            return new FilteringEntryIterator(iter,
                    new DuplicateFilter(pcontext.getContext().getSharedData()));
        }
    }

    public abstract EntryIterator subclass_get_entries();



    /**
     * Indicates if this implementation allows the same Entry to be shown on
     * multiple pages.
     */
    public boolean getAllowDuplicates()
    {
        return allowdups_;
    }

    /**
     * The KEY_ values for various configger keys used by this portlet.
     */
    public static final String KEY_MINENTRIES = "minentries"; // integer
    public static final String KEY_MAXENTRIES = "maxentries"; // integer
    public static final String KEY_ALLOW_DUPS = "allowdups"; // boolean

    /**
     * Defaults to false, yet init() reads the key with a default of true, so a missing config
     * value allows duplicates.
     */
    public boolean allowdups_ = false;

    /**
     * Maximum number of entries to show at this size.
     */
    public int maxentries_ = -1;

    /**
     * Minimum number of entries to show at this size. A portlet
     * can reject a fill attempt if the journal does not contain
     * this number.
     */
    public int minentries_ = -1;

    public void init(PortletContext pcontext,
                     ConfigStore properties,
                     String rendersize)
    {
        super.init(pcontext, properties, rendersize);
        // A value of -1 means unset; getMaxEntries() then falls back to getDefaultMaxEntries().
        maxentries_ = properties.getInt(KEY_MAXENTRIES);
        minentries_ = properties.getInt(KEY_MINENTRIES);
        // Duplicates are allowed unless the config sets this key to false.
        allowdups_ = properties.getBoolean(KEY_ALLOW_DUPS, true);
    }

    public int getDefaultMaxEntries()
    {
        return Integer.MAX_VALUE;
    }

    /**
     * Returns maxentries_ when configured, otherwise the default, which is Integer.MAX_VALUE
     * unless overridden.
     */
    public int getMaxEntries()
    {
        if (maxentries_ == -1)
            return getDefaultMaxEntries();
        else
            return maxentries_;
    }

}
