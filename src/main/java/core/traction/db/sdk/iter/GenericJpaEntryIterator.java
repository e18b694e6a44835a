/*
 * Base for iterators that fetch entries lazily while keeping one entry buffered ahead. Subclasses
 * supply findNext, which returns null at the end, and hasNext only tests the buffer. reset must
 * run before first use to load that buffer.
 */
package core.traction.db.sdk.iter;

import com.bralatix.sdk.iter.GenericTractionIterator;

import core.traction.db.jpa.JpaEntry;

public abstract class GenericJpaEntryIterator extends GenericTractionIterator<JpaEntry> implements JpaEntryIterator {

    protected final int sortOrder;
    private JpaEntry next = null;

    protected GenericJpaEntryIterator(final int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public final JpaEntry next() {
        return nextJpaEntry();
    }

    @Override
    public final JpaEntry nextJpaEntry() {
        // Hands back the buffered entry and fetches the following one. Once the source is
        // exhausted it returns null rather than throwing.
        final JpaEntry ret = next;
        next = findNext();
        return ret;
    }

    protected abstract JpaEntry findNext();

    @Override
    public final boolean hasNext() {
        return (next!=null);
    }

    @Override
    public final int getSortOrder() {
        return sortOrder;
    }

    @Override
    public void reset() {
        next = findNext();
    }
}
