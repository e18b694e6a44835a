package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

/**
 * <p>
 * Loop tag providing the JournalRequest equivalent of attributes of the {@link PageNamesTag} e.g. {@link #getSlice(Scope)},
 * {@link #getProj(Scope)} etc
 */
public abstract class PageNamesJournalRequestTag extends LoopTag
{

    /**
     * Constructor.
     * 
     * @param config
     *            configuration
     */
    public PageNamesJournalRequestTag(Configuration config)
    {
        super(config);
    }


    /**
     * gets the "slice" attribute
     * 
     * @param scope
     *            views current scope, used to execute getAttribute
     * @return the "slice" attribute, otherwise <code>null</code> if no such attribute.
     */
    public abstract String getSlice(Scope scope);


    /**
     * @param scope
     *            views current scope, used to execute getAttribute
     * @return the focus range, or <code>null</code>
     */
    public abstract DateRange getFocusRange(Scope scope);


    /**
     * gets the "proj" attribute
     * 
     * @param scope
     *            views current scope, used to execute getAttribute
     * @return one or more comma separated project UUIDs, short names of titles or "*" for all visible projects, otherwise <code>null</code>.
     */
    public abstract String getProj(Scope scope);


    /**
     * get attribute "sort", convert to int
     * 
     * @param scope
     *            views current scope
     * @return the sort order, or -1
     */
    public abstract int getSort(Scope scope);
}
