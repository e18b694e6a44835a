package core.traction.sdk.util;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.iter.CollectionPageNameIterator;
import com.bralatix.sdk.iter.PageNameIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts page names for a journal request's sort order. Page names carry no dates, so only the
 * alphabetical orders apply; any other order leaves the names as they come.
 */
public final class PageNameSort {
  private PageNameSort() {}

  private static final Comparator<PageName> ALPHABETICAL =
      Comparator.comparing(PageName::getName, String.CASE_INSENSITIVE_ORDER);

  public static final PageNameIterator getSortedIterator(PageNameIterator iter, int sortOrder) {
    final Comparator<PageName> order;
    switch (sortOrder) {
      case CJournalRequest.SORT_ALPHABETICAL:
        order = ALPHABETICAL;
        break;
      case CJournalRequest.SORT_ALPHABETICAL_BACKWARDS:
        order = ALPHABETICAL.reversed();
        break;
      default:
        return iter;
    }
    final List<PageName> names = new ArrayList<>();
    while (iter.hasNext()) {
      names.add(iter.next());
    }
    names.sort(order);
    return new CollectionPageNameIterator(names);
  }
}
