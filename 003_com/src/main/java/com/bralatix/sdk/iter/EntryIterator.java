package com.bralatix.sdk.iter;

import com.bralatix.sdk.Entry;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Specific implementation of {@link TractionIterator} which is iterating over
 * {@link Entry} objects.  These are Entries which would have come from searches,
 * journal requests, etc.  This provides a set of default methods associated with
 * {@link Entry} objects.
 *
 */
public interface EntryIterator extends TractionIterator<Entry> {
    
    final class EmptyEntryIterator extends GenericEntryIterator {
        
        /**
         * Sort order 2 returns the shared singleton, so callers do not allocate a new instance for
         * the most common value.
         */
        public static final EntryIterator withSortOrder(int sortOrder) {
            return switch (sortOrder) {
            case 2 -> EMPTY_ENTRY_ITERATOR;
            default -> new EmptyEntryIterator(sortOrder);
            };
        }
        
        private final int sortOrder;
        
        private EmptyEntryIterator(int sortOrder) {
            this.sortOrder = sortOrder;
        }
        
        @Override
        public final boolean equals(Object other) {
            // Equal only to other empty instances with the same sort order, so that the
            // comparison stays symmetric.
            if (other instanceof EmptyEntryIterator other_entryIter) {
                if (hasNext())                      return false;
                if (other_entryIter.hasNext())      return false;
                if (sortOrder != other_entryIter.getSortOrder())    return false;
                
                return true;
            }
            return false;
        }
        
        @Override
        public final int hashCode() {
            // Hashing on the sort order alone matches equals, which compares only the sort order
            // once both sides are empty.
            return Objects.hash(this.sortOrder);
        }
        
        @Override
        public final String toString() {
            return "empty EntryIterator " + this.sortOrder;
        }
        
        @Override
        public final int getSortOrder() {
            return this.sortOrder;
        }

        @Override
        public final EntryIterator copy() {
            // Stateless, so returning the same instance is an equivalent copy.
            return this;
        }
        
        @Override
        public final void reset() {
            // noop
        }
        
        @Override
        public final boolean hasNext() {
            return false;
        }
        
        @Override
        public final Entry next() {
            throw new NoSuchElementException();
        }
    }

    
    /**
     * The shared empty iterator uses sort order 2, which withSortOrder maps back to this same
     * instance.
     */
    public static final EntryIterator EMPTY_ENTRY_ITERATOR = new EmptyEntryIterator(2);
    
    
    /**
     * Sort order of the underlying entries iterated.
     *
     * @return sort order
     */
    public int getSortOrder();
    
    
    /**
     * Copy of this iterator in an equivalent state.
     *
     * @return copy of this iterator
     */
    @Override
    public EntryIterator copy();
    
    public default boolean fromExternalSearchEngineResults() {
        return false;
    }
}
