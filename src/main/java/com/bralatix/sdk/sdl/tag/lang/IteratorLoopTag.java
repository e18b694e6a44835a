/*
 * Skeleton for loop tags that walk an Iterable. eval asks the subclass for the values using a
 * fresh child scope, calls onBeforeLoop and applies the skip attribute to the iterator. For each
 * element it checks shouldContinueLoop against the max attribute, lets modifyScope bind the
 * element and its zero-based index, and evaluates the children. onAfterLoop runs in a finally
 * block with the final counter, and evalNones runs even when no values were returned.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

@Beta
public abstract class IteratorLoopTag<E,V extends Iterable<? extends E>> extends LoopTag {

    /**
     * An {@link Iterable} over a {@link TractionIterator} that can be used only once: the first
     * {@link #iterator()} call returns the wrapped iterator, later calls a copy of it made by
     * {@link #getCopy(TractionIterator)}.
     */
    public static abstract class TractionIteratorProvider<T, I extends TractionIterator<T>> implements Iterable<T> {
        private final I iter;
        private boolean used;

        public TractionIteratorProvider(I i) {
            iter = i;
        }

        @Override
        public final I iterator() {
            if (used) {
                return getCopy(iter);
            }
            used = true;
            return iter;
        }

        /**
         * Creates an iterator over the same elements as <code>i</code>.
         */
        protected abstract I getCopy(I i);
    }

    public IteratorLoopTag(Configuration config) {
        super(config);
    }

    protected abstract V getValues(Scope scope, Scope localScope);
    protected void onBeforeLoop(Scope scope, V values) {
        // do nothing by default;
    }
    protected abstract void modifyScope(Scope scope, V values, E current, int loopCounter);
    protected void onAfterLoop(Scope scope, V values, int loopCounter) {
        // do nothing by default;
    }
    
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        Scope localScope = scope.create(this);
        int loopCounter = 0;
        V values = getValues(scope, localScope);
        if (values != null) {
            try {
                onBeforeLoop(localScope, values);
                Iterator<? extends E> iter = values.iterator();
                // Skip and max are read from the outer scope, while modifyScope and the children
                // work on localScope.
                applySkipAttribute(scope, iter);
                int max = getMaxAttribute(scope);
                while (iter.hasNext()) {
                    E current = iter.next();
                    int currentLoopCounter = loopCounter;
                    // loopCounter is incremented before the check, so an element that ends the
                    // loop is also counted; currentLoopCounter keeps the zero-based index passed
                    // to modifyScope.
                    if (!shouldContinueLoop(loopCounter++, iter, localScope, max)) {
                        break;
                    }
                    modifyScope(localScope, values, current, currentLoopCounter);
                    evalChildren(localScope, out);
                }
            } finally {
                // This runs in finally, so subclasses can undo scope changes even when a child
                // throws.
                onAfterLoop(localScope, values, loopCounter);
            }
        }
        // The counter is 0 when getValues returned null or yielded no elements.
        evalNones(loopCounter, localScope, out);
    }

}
