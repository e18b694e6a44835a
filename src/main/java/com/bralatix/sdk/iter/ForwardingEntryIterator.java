package com.bralatix.sdk.iter;

import com.bralatix.sdk.Entry;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Specific implementation of a {@link ForwardingTractionIterator} which is
 * meant for {@link EntryIterator}.  Make sure to implement anything which exists
 * within the interface which is not a {@link TractionIterator} method in order for
 * it to have the desired response.  The default methods of {@link EntryIterator}
 * are not overriden.
 *
 */
public abstract class ForwardingEntryIterator extends ForwardingTractionIterator<Entry> implements EntryIterator {
    
    /**
     * Create a "deferred" instance which will delegate to an {@link EntryIterator} which
     * is provided by the {@link Supplier}.  If it returns <code>null</code> this will
     * throw a {@link NullPointerException}.
     *
     */
    public final static EntryIterator createDeferredInstance(Supplier<? extends EntryIterator> entryIterProvider) {
        return new ForwardingEntryIterator() {
            
            private EntryIterator iter;
            
            // The supplier is called once, on first use, and its result is cached; a null result
            // throws each time until it returns non-null.
            @Override
            protected final EntryIterator delegate() {
                
                if (iter == null) {
                    this.iter = entryIterProvider.get();
                    Objects.requireNonNull(this.iter, "delegate EntryIterator");
                }
                
                return iter;
            }
        };
    }
    
    /** The delegate {@link EntryIterator}, provided by extending classes. */
    @Override
    protected abstract EntryIterator delegate();
    

    @Override
    public int getSortOrder() {
        return delegate().getSortOrder();
    }


    @Override
    public EntryIterator copy() {
        // Returns a copy of the delegate itself, not a ForwardingEntryIterator around it.
        return delegate().copy();
    }

}
