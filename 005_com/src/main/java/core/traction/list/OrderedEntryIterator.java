package core.traction.list;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.OrderedListIterator;

import java.util.List;

/**
 * Iterates entries in the given order of fully qualified IDs, with optional extra entries. Entries
 * are matched to the order by getFqid.
 */
public final class OrderedEntryIterator
extends OrderedListIterator<Entry, EntryIterator, Long>
implements EntryIterator
{
    public OrderedEntryIterator(EntryIterator iter, List<Long> order) {
        super(iter, order, e -> e.getTractionId().getFqid());
    }

    public OrderedEntryIterator(EntryIterator iter, List<Long> order, Iterable<? extends Entry> extras) {
        super(iter, order, e -> e.getTractionId().getFqid(), extras);
    }

    @Override
    public final Entry nextEntry() {
        return next();
    }

    @Override
    public final int getSortOrder() {
        // Fixed sort order reported for this iterator type.
        return 100;
    }

    @Override
    public final EntryIterator copy() {
        // The copy reads from its own copy of the source iterator and reuses the order list and
        // extras rather than duplicating them.
        return new OrderedEntryIterator(this.iter.copy(), this.order, this.extras);
    }
}
