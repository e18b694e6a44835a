/*
 * Pages a journal view's results in fixed-size chunks for one request. getInstance reads the chunk
 * size, offset and page count from the request's form and URL, derives the current chunk number,
 * and stores these values in final fields. The link methods copy the caller's base URL and set an
 * offset computed from those fields, so the caller's URL is never changed. Deciding whether a next
 * chunk exists is left to the view's main journal request through hadMoreResults. The only mutable
 * state is resultCount, which countResult increments.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;

public final class SimpleChunkNavigation implements ChunkNavigation {

    private final Context context;
    private final int chunkSize;
    private final int resultOffset;
    private final int pageCount;
    private final int currentChunkNumber;
    private final boolean supportsShowAll;

    /**
     * Generate the right instance for the current request. If the show all
     * feature is configured as "on", and it's used on this request, this will
     * return an instance that treats this as handling 'one page'. Otherwise it
     * will parse out the current state from the request and offer the
     * next/prev links in the traditional fashion.
     */
    public static SimpleChunkNavigation getInstance(TractionView view) {
        Context context = view.getContext();
        // Show-all is honoured only when the view configuration turns on "supportschunkshowall";
        // it is off by default.
        boolean supportsShowAll = SimpleProperties.loadBoolean(view.viewConfiguration(), "supportschunkshowall", false);
        FormParser fm = context.getFormParser();
        // An unparseable form value falls back to the user's default chunk size.
        int chunkSize = NativeTypeConversion.stringToInt(fm.getChunkSize(context), context.getPersonal().getPreferences().getDefaultChunkSize());
        // A parsed zero or negative size is also replaced, so "0" gives the default size.
        if (chunkSize <= 0) {
            chunkSize = context.getPersonal().getPreferences().getDefaultChunkSize();
        }
        int resultOffset;
        int pageCount;
        int currentChunkNumber;
        // Show-all needs both the view's support and the "chunkshowall" URL flag; either one alone
        // keeps normal paging.
        if (supportsShowAll && SimpleProperties.loadBoolean(context.getUrl(), "chunkshowall", false)) {
            // if you're showing all, we don't support the result offset or page accounting machinery
            chunkSize = -1;
            resultOffset = 0;
            currentChunkNumber = pageCount = 1;
        } else {
            pageCount = NativeTypeConversion.stringToInt(fm.getNumPages(), 0);
            resultOffset = NativeTypeConversion.stringToInt(fm.getResultsOffset(), 0);
            // Chunk numbers start at 1. With offset 40 and chunk size 20, this gives chunk 3.
            currentChunkNumber = chunkSize > 0 ? (resultOffset / chunkSize) + 1 : 1;
            // The page count is raised to at least the current chunk: with offset 40, chunk size
            // 20 and numpages 2, the count becomes 3.
            if (pageCount < currentChunkNumber) {
                pageCount = currentChunkNumber;
            }
        }
        return new SimpleChunkNavigation(context, supportsShowAll, chunkSize, resultOffset, pageCount, currentChunkNumber);
    }

    /**
     * Starts at 0 and only grows through countResult; nothing resets it.
     */
    private int resultCount = 0;

    private SimpleChunkNavigation(Context context, boolean supportsShowAll, int chunkSize, int resultOffset, int pageCount, int currentChunkNumber) {
        this.context = context;
        this.supportsShowAll = supportsShowAll;
        this.chunkSize = chunkSize;
        this.resultOffset = resultOffset;
        this.pageCount = pageCount;
        this.currentChunkNumber = currentChunkNumber;
    }

    @Override
    final public int getChunkSize() {
        return chunkSize;
    }

    @Override
    final public boolean showNextPrevLinks() {
        // The links are hidden only on a first chunk that has no more results.
        if (resultOffset <= 0 && !this.context.getTractionView().getMainJournalRequest().hadMoreResults()) {
            // no next, no prev
            return false;
        }
        return true;
    }


    @Override
    final public boolean showAllLink() {
        return supportsShowAll;
    }

    @Override
    final public String getNextChunkUrl(TractionUrl pagebase) {
        // Only the next link carries the last result id (see getChunkLink).
        if (this.context.getTractionView().getMainJournalRequest().hadMoreResults()) {
            // we have a next amount
            return getChunkLink(pagebase, (currentChunkNumber + 1), true);
        }
        return null;
    }

    @Override
    final public String getPreviousChunkUrl(TractionUrl pagebase) {
        // With offset 10 and chunk size 20 the current chunk is 1, so the target is chunk 0; its
        // offset of -10 is clamped to 0 in getChunkLink.
        if (resultOffset > 0) {
            return getChunkUrl(pagebase, (currentChunkNumber - 1));
        }
        return null;
    }

    @Override
    final public String getChunkUrl(TractionUrl pagebase, int chunkNumber) {
        return getChunkLink(pagebase, chunkNumber, false);
    }

    @Override
    final public String getAllUrl(TractionUrl pagebase) {
        if (supportsShowAll) {
            // Copies the URL so the offset reset and the show-all flag do not alter the caller's
            // base URL.
            pagebase = pagebase.copy();
            SimpleProperties.saveInt(pagebase, "offset", 0);
            SimpleProperties.saveBoolean(pagebase, "chunkshowall", true);
            return pagebase.toString();
        }
        return null;
    }

    @Override
    final public int getCurrentChunkNumber() {
        return currentChunkNumber;
    }

    @Override
    final public int getTotalChunkCount() {
        return pageCount;
    }

    @Override
    public final int getResultCount() {
        return resultCount;
    }

    @Override
    public final int getRequestedOffset() {
        return resultOffset;
    }
    
    @Override
    public final void countResult() {
        resultCount++;
    }

    private final String getChunkLink(TractionUrl pageBaseUrl, int targetChunkNumber, boolean includeLastResultId) {
        // The offset is relative to the current one, so an offset that is not a multiple of the
        // chunk size keeps its remainder: offset 45 with size 20 is chunk 3, and chunk 4 maps to
        // 65.
        int pageStartOffset = resultOffset + ((targetChunkNumber - currentChunkNumber) * chunkSize);
        pageBaseUrl = pageBaseUrl.copy();
        pageBaseUrl.putIntProperty("offset", Math.max(pageStartOffset, 0));
        if (includeLastResultId) {
            String lastResultId = this.context.getTractionView().getMainJournalRequest().getLastResultId();
            // The parameter is added only when the request reports a last result id.
            if (lastResultId != null) {
                pageBaseUrl.setParameter("chunklastresultid", lastResultId);
            }
        }
        return pageBaseUrl.toString();
    }

}
