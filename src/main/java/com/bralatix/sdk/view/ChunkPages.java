package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.TractionUrl;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Iterator;

/**
 * Iterates pages 1 to pageCount, building each page view lazily so every page reads the current
 * page, URL and result numbers from this instance.
 */
@Beta
public final class ChunkPages implements Iterable<ChunkPage> {
    private final ChunkNavigation chunkNav;
    private final TractionUrl pageBaseUrl;
    private final int pageCount;
    private final int currentPage;
    private final int chunkSize;

    /**
     * Creates a new instance of this class
     * @param chunkNav the chunk navigation
     * @param pageBaseUrl a URL to use as a base for all the pages
     * @param pageCount the number of pages
     * @param currentPage the current page number
     * @param chunkSize the number of items by which to chunk the results
     */
    public ChunkPages(ChunkNavigation chunkNav, TractionUrl pageBaseUrl, int pageCount, int currentPage,
            int chunkSize) {
        this.chunkNav = chunkNav;
        this.pageBaseUrl = pageBaseUrl;
        this.pageCount = pageCount;
        this.currentPage = currentPage;
        this.chunkSize = chunkSize;
    }

    @Override
    public final Iterator<ChunkPage> iterator() {
        // Whether the range includes pageCount is set by CollectionsUtil.intRangeIterator, which
        // is not visible here.
        return Iterators.transform(CollectionsUtil.intRangeIterator(1, pageCount), pageNumber -> {
            return new ChunkPageImpl(pageNumber);
        });
    }

    public final ChunkNavigation getChunkNavigation() {
        return chunkNav;
    }

    private final boolean isCurrentPage(int pageNumber) {
        if (currentPage == pageNumber) {
            return true;
        }
        return false;
    }

    private final String getPageUrl(int pageNumber) {
        return chunkNav.getChunkUrl(pageBaseUrl, pageNumber);
    }

    private final int getFirstResultNumber(int pageNumber) {
        // 1-based numbering, so with chunkSize 20 page 3 starts at result 41.
        return ((pageNumber - 1) * chunkSize) + 1;
    }

    private final int getLastResultNumber(int pageNumber) {
        // On the last page, when a result count is known, it is added to the page's offset. With
        // chunkSize 20, page 3 and count 7 this gives 47.
        if (pageNumber == pageCount && chunkNav.getResultCount() != 0) {
            return ((pageNumber - 1) * chunkSize) + chunkNav.getResultCount();
        }
        else {
            // Otherwise assume the page holds a full chunk
            return pageNumber * chunkSize;
        }
    }

    /**
     * A lightweight view of one page number that delegates every query to the enclosing
     * ChunkPages.
     */
    private final class ChunkPageImpl implements ChunkPage {
        private final int pageNumber;

        private ChunkPageImpl(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        @Override
        public final int getNumber() {
            return pageNumber;
        }

        @Override
        public final boolean isCurrent() {
            return ChunkPages.this.isCurrentPage(pageNumber);
        }

        @Override
        public final String getUrl() {
            return ChunkPages.this.getPageUrl(pageNumber);
        }

        @Override
        public final int getFirstResultNumber() {
            return ChunkPages.this.getFirstResultNumber(pageNumber);
        }

        @Override
        public final int getLastResultNumber() {
            return ChunkPages.this.getLastResultNumber(pageNumber);
        }
    }
}
