package tsi.file.webdav.slide;

import java.util.List;
import java.util.stream.Stream;

/**
 * The child resources of a directory as returned by one listing request, with what is known
 * about the pagination of that request.
 */
final class Children
{
    private final List<? extends WebdavResourceWrapper> resources;
    private final boolean hadPagination;
    private final int totalResultCount;
    private final int start;

    /** A complete, unpaginated listing. */
    static final Children createUnpaginated(List<? extends WebdavResourceWrapper> resources)
    {
        return new Children(resources, false, resources.size(), 0);
    }

    /**
     * A page of a listing.
     *
     * @param totalResultCount the number of children in the whole listing
     * @param start the zero-based index of the first child of the page
     */
    static final Children createPaginated(List<? extends WebdavResourceWrapper> resources, int totalResultCount, int start)
    {
        return new Children(resources, true, totalResultCount, start);
    }

    private Children(List<? extends WebdavResourceWrapper> resources, boolean hadPagination, int totalResultCount, int start)
    {
        this.resources = resources;
        this.hadPagination = hadPagination;
        this.totalResultCount = totalResultCount;
        this.start = start;
    }

    final Stream<? extends WebdavResourceWrapper> get()
    {
        return resources.stream();
    }

    /** Whether the listing was asked for a page only. */
    final boolean hadPagination()
    {
        return hadPagination;
    }

    /** The number of children in the whole listing, not just this page. */
    final int getTotalResultCount()
    {
        return totalResultCount;
    }

    /** Whether the listing has children after this page. */
    final boolean hadMoreResults()
    {
        return hadPagination && (start + resources.size() < totalResultCount);
    }
}
