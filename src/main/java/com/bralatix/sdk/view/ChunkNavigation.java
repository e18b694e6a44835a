package com.bralatix.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

/**
 * This interface defines methods used to manage navigation through chunks of data, allowing access to subsets of a
 * set of entries or files across multiple pages.
 */
public interface ChunkNavigation {

    public int getChunkSize();

    /**
     * @return whether links to the next and previous chunks should be shown
     */
    public boolean showNextPrevLinks();

    /**
     * @return whether a link to show all results should be shown
     */
    public boolean showAllLink();

    /**
     * Creates a copy of the given url carrying the total number of pages, the chunk size and the sort, title and path
     * parameters.
     */
    public default TractionUrl createPageBaseUrl(final CTractionUrl url) {
        // The url is copied so that the parameters added here do not change the caller's url.
        final TractionUrl pagebase = url.copy();
        pagebase.putIntProperty("numpages", getTotalChunkCount());
        pagebase.putIntProperty("chunksize", getChunkSize());
        pagebase.keepParameter("sort");
        // pass around the title
        pagebase.keepParameter("title");
        // pass around the destination path for the resulting list
        pagebase.keepParameter("path");
        return pagebase;
    }

    /**
     * @param pagebase has all properties set, in particular the number of pages, from a call to
     *            {@link #createPageBaseUrl(CTractionUrl)}
     * @return the url of the next chunk, or {@code null} if there is no next chunk
     */
    public String getNextChunkUrl(final TractionUrl pagebase);

    /**
     * @param pagebase has all properties set, in particular the number of pages, from a call to
     *            {@link #createPageBaseUrl(CTractionUrl)}
     * @return the url of the previous chunk, or {@code null} if there is no previous chunk
     */
    public String getPreviousChunkUrl(final TractionUrl pagebase);

    /**
     * @param pagebase has all properties set, in particular the number of pages, from a call to
     *            {@link #createPageBaseUrl(CTractionUrl)}
     * @param num the chunk number
     * @return the url of the given chunk
     */
    public String getChunkUrl(final TractionUrl pagebase, final int num);

    /**
     * @param pagebase has all properties set, in particular the number of pages, from a call to
     *            {@link #createPageBaseUrl(CTractionUrl)}
     * @return the url of a view showing all data, without chunk limits
     */
    public String getAllUrl(final TractionUrl pagebase);

    /**
     * @return the current chunk number
     */

    public int getCurrentChunkNumber();

    /**
     * @return the total number of chunks the underlying object consists of
     */
    public int getTotalChunkCount();

    /**
     * Modifies a journal request with the current offset and max results settings
     */
    public default void modifyJournalRequest(final JournalRequest jrequest) {
        // The maximum result count is offset plus chunk size. For example, offset 40 with chunk
        // size 20 gives 60.
        final int offset = getRequestedOffset();
        jrequest.setResultsOffset(offset);
        jrequest.setMaxResults(getChunkSize() + offset);
        // get the chunklastresult id parameter.
        final String lastResultId = SimpleProperties.loadString(jrequest.getContext().getUrl(),
                "chunklastresultid");
        // The previous chunk's last result id is applied only when the url carries one.
        if (lastResultId != null) {
            jrequest.setPreviousChunkLastResultId(lastResultId);
        }

    }

    /**
     * Modifies a file request with appropriate offset and max result settings
     */
    public default void modifyFileRequest(final JournalRequest jreq, final FileRequest<?> req) {
        // Chunking is turned on for both the file request and the journal request.
        req.setChunkingActive(true);
        // the journal request is chunked as well
        modifyJournalRequest(jreq);
        final int offset = getRequestedOffset();
        req.setOffset(offset);
        req.setMaxResults(getChunkSize() + offset);

        // get the chunklastresult id parameter.
        final String lastResultId = SimpleProperties.loadString(jreq.getContext().getUrl(),
                "chunklastresultid");
        if (lastResultId != null) {
            jreq.setPreviousChunkLastResultId(lastResultId);
        }
    }

    /**
     * Increases the result counter held in this object.
     */
    public void countResult();

    /**
     * @return the current number of counted entries
     * @see #countResult()
     */
    public int getResultCount();

    /**
     * @return the requested result offset
     */
    public int getRequestedOffset();

    /**
     * Sets up some globals for accessing the navigation URLs
     */
    public default void modifyScope(final Scope scope) {

        final Context context = scope.getContext();

        // The normal date and project parameters are kept so navigation links keep the current
        // filters.
        final TractionUrl pagebase = createPageBaseUrl(scope.getCurrentUrlGenerator().getUrl(context));
        pagebase.keepParameter("normalsdate");
        pagebase.keepParameter("normaledate");
        pagebase.keepParameter("normalproj");

        // Switched to the page base before the navigation urls are built, so later links in this
        // scope carry the chunk parameters.
        scope.setCurrentUrlGenerator(pagebase.getUrlGenerator());

        final String urlPrev = getPreviousChunkUrl(pagebase);
        final String urlNext = getNextChunkUrl(pagebase);

        scope.setVariable("chunk.navigation", this);
        scope.setVariable("chunk.prev.url", urlPrev);
        scope.setVariable("chunk.next.url", urlNext);
        scope.setVariable("chunk.all.url", getAllUrl(pagebase));
        scope.putBooleanProperty("chunk.showall", showAllLink());
        // The next and previous links are shown only when the url exists.
        scope.putBooleanProperty("chunk.shownext", urlNext != null);
        scope.putBooleanProperty("chunk.showprev", urlPrev != null);
        scope.putIntProperty("chunk.size", getChunkSize());
        scope.putIntProperty("chunk.numpages", getTotalChunkCount());

    }

    /**
     * @return new chunk pages object
     */
    public default ChunkPages getChunkPages(final Context context, final TractionUrlGenerator urlgen) {
        return new ChunkPages(this, createPageBaseUrl(urlgen.getUrl(context)), getTotalChunkCount(),
                getCurrentChunkNumber(), getChunkSize());
    }

}
