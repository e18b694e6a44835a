package core.traction.sdk.util;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.iter.CollectionPageNameOperationIterator;
import com.bralatix.sdk.iter.PageNameOperationIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts page name operations (adds, renames, removals) for a journal request's sort order: by
 * date, or alphabetically by the name shown. The result is always a
 * {@link CollectionPageNameOperationIterator}, so callers may cast it to the add, rename or
 * remove iterator types.
 */
public final class PageNameOperationSort {
  private PageNameOperationSort() {}

  private static final Comparator<PageNameOperation> OLDEST_FIRST =
      Comparator.comparing(PageNameOperation::getDate, Comparator.nullsFirst(Comparator.naturalOrder()));

  private static final Comparator<PageNameOperation> ALPHABETICAL =
      Comparator.comparing(PageNameOperation::getDisplayName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));

  /**
   * @param defaultSorting the order used when the request does not specify one
   */
  public static final PageNameOperationIterator getSortedIterator(PageNameOperationIterator iter, int sortOrder,
      int defaultSorting) {
    if (sortOrder == CJournalRequest.SORT_UNSPECIFIED) {
      sortOrder = defaultSorting;
    }
    final Comparator<PageNameOperation> order;
    switch (sortOrder) {
      case CJournalRequest.SORT_OLDEST_FIRST:
        order = OLDEST_FIRST;
        break;
      case CJournalRequest.SORT_NEWEST_FIRST:
        order = OLDEST_FIRST.reversed();
        break;
      case CJournalRequest.SORT_ALPHABETICAL:
        order = ALPHABETICAL;
        break;
      case CJournalRequest.SORT_ALPHABETICAL_BACKWARDS:
        order = ALPHABETICAL.reversed();
        break;
      default:
        order = null;
        break;
    }
    final List<PageNameOperation> operations = new ArrayList<>();
    while (iter.hasNext()) {
      operations.add(iter.next());
    }
    if (order != null) {
      operations.sort(order);
    }
    return new CollectionPageNameOperationIterator(operations);
  }
}
