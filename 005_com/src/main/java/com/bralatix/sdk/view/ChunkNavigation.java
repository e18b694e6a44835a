package com.bralatix.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

/**
 * Holds objects that handle navigation between chunks of stuff.
 * <p>
 * In the simplest use case, consider when you have a list of items and you can't display them all on a page because there are just too many for one page.
 * 
 * So you organize them into (equal) chunks, and add links so the user can browse between chunks.
 * <p>
 * Types of navigation supported:
 * <ul>
 * <li>Next/previous</li>
 * <li>All (no chunk limiting)</li>
 * </ul>
 */
public interface ChunkNavigation {

    public int getChunkSize();

    public boolean showNextPrevLinks();

    public boolean showAllLink();

    /**
     * Create and return a base Url of the current page, to which the chunk number parameters can be appended.
     */
    public default TractionUrl createPageBaseUrl(CTractionUrl url) {
        // Copies the url so the caller's url is left unchanged.
        TractionUrl pagebase = url.copy();
        pagebase.putIntProperty("numpages", getTotalChunkCount());
        pagebase.putIntProperty("chunksize", getChunkSize());
        // Besides the paging values, only sort and title are kept from the current query.
        pagebase.keepParameter("sort");
        pagebase.keepParameter("title");
        return pagebase;
    }

    /**
     * Return the URL that represents the next chunk from the given page base URL, or <tt>null</tt> if none.
     */
    public String getNextChunkUrl(TractionUrl pagebase);

    /**
     * Return the URL that represents the previous chunk from the given page base URL, or <tt>null</tt> if none.
     */
    public String getPreviousChunkUrl(TractionUrl pagebase);

    /**
     * Return the URL that represents the specified chunk based from the given page base URL.
     */
    public String getChunkUrl(TractionUrl pagebase, int chunknum);

    /**
     * Return the URL that represents no chunking, based from the given page base URL.
     */
    public String getAllUrl(TractionUrl pagebase);

    /**
     * Return the current chunk #.
     */
    public int getCurrentChunkNumber();

    /**
     * Returns the total count of chunks that this navigation represents.
     */
    public int getTotalChunkCount();

    public default void modifyJournalRequest(JournalRequest jrequest) {
        final int offset = getRequestedOffset();
        jrequest.setResultsOffset(offset);
        // Max results is offset plus chunk size, e.g. offset 40 and chunk size 20 gives 60, so the
        // limit counts from the start of the results, not the offset.
        jrequest.setMaxResults(getChunkSize() + offset);

        // When the url carries chunklastresultid, it is passed on so the request can continue
        // after that result.
        String lastResultId = SimpleProperties.loadString(jrequest.getContext().getUrl(),
                "chunklastresultid");
        if (lastResultId != null)
            jrequest.setPreviousChunkLastResultId(lastResultId);
    }

    /**
     * Record the fact that one additional result has consumed.
     */
    public void countResult();

    /**
     * Get the number of results recorded so far.
     */
    public int getResultCount();

    /**
     * Get the requested results offset.
     */
    public int getRequestedOffset();

    /**
     * Also keeps the normal date and space parameters so chunk links preserve the report filters.
     */
    public default void modifyScope(Scope scope) {
        final Context context = scope.getContext();
        TractionUrl pagebase = createPageBaseUrl(scope.getCurrentUrlGenerator().getUrl(context));
        pagebase.keepParameter("normalsdate");
        pagebase.keepParameter("normaledate");
        pagebase.keepParameter("normalproj");
        scope.setCurrentUrlGenerator(pagebase.getUrlGenerator());
        // The previous and next links are built once and reused, so each show flag matches exactly
        // whether its url exists.
        String prev_chunk_url = getPreviousChunkUrl(pagebase);
        String next_chunk_url = getNextChunkUrl(pagebase);
        scope.setVariable("chunk.navigation", this);
        scope.setVariable("chunk.prev.url", prev_chunk_url);
        scope.setVariable("chunk.next.url", next_chunk_url);
        scope.setVariable("chunk.all.url", getAllUrl(pagebase));
        scope.putBooleanProperty("chunk.showall", showAllLink());
        scope.putBooleanProperty("chunk.shownext", (next_chunk_url != null));
        scope.putBooleanProperty("chunk.showprev", (prev_chunk_url != null));
        scope.putIntProperty("chunk.size", getChunkSize());
        scope.putIntProperty("chunk.numpages", getTotalChunkCount());
    }

    /**
     * Generate a {@link ChunkPages} instance to capture the formatted page information for rendering.
     */
    public default ChunkPages getChunkPages(Context context, TractionUrlGenerator urlgen) {
        // Builds its own page base from the given generator rather than the scope, so the normal
        // filter parameters are not kept here.
        final ChunkPages ret = new ChunkPages(this, createPageBaseUrl(urlgen.getUrl(context)), getTotalChunkCount(),
                getCurrentChunkNumber(), getChunkSize());
        return ret;
    }
}
