/*
 * Presents a TractionIterator of any type as an EntryIterator by running each element through a
 * converter function and loading values lazily. loadNextValue pulls wrapped elements until one
 * converts to a non-null entry. reset, copy and size all act through the wrapped iterator.
 */
package com.bralatix.sdk.iter;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Entry;

import java.util.Objects;
import java.util.function.Function;

/**
 * Wrapper which converts a {@link TractionIterator} into an {@link EntryIterator}
 * by means of a conversion function.
 *
 */
public final class ConvertingEntryIterator<T> extends AbstractLazyLoadingIterator<Entry> implements EntryIterator {
    
    public static final <T> EntryIterator getInstance(TractionIterator<? extends T> iter, 
            Function<? super T, ? extends Entry> converter) {
        
        Objects.requireNonNull(iter, "iterator");
        Objects.requireNonNull(converter, "converter");
        
        return new ConvertingEntryIterator<T>(iter, converter);
    }
    
    private final TractionIterator<? extends T> iter;
    private final Function<? super T, ? extends Entry> converter; 

    private ConvertingEntryIterator(TractionIterator<? extends T> iter, Function<? super T, ? extends Entry> converter) {
        this.iter = iter;
        this.converter = converter;
    }
    
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
    

    @Override
    public final void reset() {
        this.iter.reset();
        // Drops a value loaded ahead of the reset so it is not handed out after it.
        clearLoadedValue();
    }
    
    @Override
    public final int size() {
        // Counts by draining a copy rather than this iterator, converting each remaining element
        // again; elements converting to null are not counted.
        return Iterators.size(copy());
    }
    

    @Override
    public final int getSortOrder() {
        return 0;
    }

    @Override
    public final EntryIterator copy() {
        return new ConvertingEntryIterator<T>(iter.copy(), converter);
    }

    @Override
    protected final Entry loadNextValue() {
        // Elements converting to null are skipped: for a, x, c where x converts to null, the
        // entries of a and c are returned.
        while (iter.hasNext()) {
            final Entry entry = converter.apply(iter.next());
            
            if (entry != null)
                return entry;
        }

        return null;
    }

}
