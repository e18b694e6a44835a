package com.bralatix.sdk.view;

/**
 * Represents one of the pages of display that can be navigated to within a larger set of display/pages.
 * <p>
 * A page consists of a <em>number</em>, the <em>last result index</em>, and an <em>url</em>.
 */
public interface ChunkPage {

    /**
     * Return the index # of this page in the whole collection (starting at 1).
     */
    public int getNumber();

    /**
     * Return <tt>true</tt> if this page is the one currently being viewed.
     */
    public boolean isCurrent();

    /**
     * Return the URL that represents this page.
     */
    public String getUrl();

    /**
     * Return the logical index of the first result on this page, starting at 1.
     */
    public int getFirstResultNumber();

    /**
     * Return the logical index of the last result on this page, starting at 1.
     */
    public int getLastResultNumber();
}
