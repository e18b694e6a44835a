package com.bralatix.sdk.view.portlet.rss;

import com.bralatix.sdk.iter.TractionIterator;

/**
 * Like Iterator/ListIterator/TractionIterator, but public and
 * a generic for the class RSSNewsItem.
 */
@Deprecated
@SuppressWarnings("deprecation")
public interface RSSNewsItemIterator extends TractionIterator<RSSNewsItem>
{
    /**
     * Return the next RSS item without casting. Return null when
     * there are no more.
     */
    public RSSNewsItem nextRSSNewsItem();
}
