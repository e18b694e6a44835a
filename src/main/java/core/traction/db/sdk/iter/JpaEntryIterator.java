/*
 * Extends the traction iterator contract with a typed pull method, a sort order and a copy
 * operation, and provides one shared empty instance.
 */
package core.traction.db.sdk.iter;

import com.bralatix.sdk.iter.TractionIterator;

import core.traction.db.jpa.JpaEntry;

import java.util.NoSuchElementException;

public interface JpaEntryIterator extends TractionIterator<JpaEntry> {

    /**
     * The empty instance holds no state, so copy returns itself and reset does nothing. next
     * throws NoSuchElementException, while nextJpaEntry returns null, and the sort order is fixed
     * at 2.
     */
    public static final JpaEntryIterator EMPTY_ENTRY_ITERATOR = new JpaEntryIterator() {
        public final void remove() { throw new UnsupportedOperationException(); }

        @Override
        public final void reset() {}

        @Override
        public final boolean hasNext() {  return false;  }

        @Override
        public final JpaEntry next() {  throw new NoSuchElementException();  }

        @Override
        public final int size() { return 0; }

        @Override
        public final boolean isEmpty() { return true; }

        @Override
        public final JpaEntry nextJpaEntry() { return null; }

        @Override
        public final int getSortOrder() { return 2; } //don't care

        @Override
        public final JpaEntryIterator copy() { return this; }
    };

    JpaEntry nextJpaEntry();
    int getSortOrder();
    JpaEntryIterator copy();

}
