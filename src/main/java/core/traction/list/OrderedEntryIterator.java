/*
 * Entry iterator that yields the wrapped iterator's entries in a given fqid order, with optional
 * extra entries, keying each entry by its traction fqid. copy rebuilds it over a copy of the
 * wrapped iterator, reusing the same order and extras.
 */
package core.traction.list;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.OrderedListIterator;

import java.util.List;

public final class OrderedEntryIterator extends OrderedListIterator<Entry,EntryIterator,Long> implements EntryIterator {

  public OrderedEntryIterator(EntryIterator iter, List<Long> order) {
    super(iter, order, (e) -> e.getTractionId().getFqid());
  }
  
  public OrderedEntryIterator(EntryIterator iter, List<Long> order, Iterable<? extends Entry> extras) {
    super(iter, order, (e) -> e.getTractionId().getFqid(), extras);
  }

  
  @Override
  public final int getSortOrder() {
    return 100;
  }
  

  @Override
  public final EntryIterator copy() {
    return new OrderedEntryIterator(iter.copy(), order, extras);
  }
  
  
}
