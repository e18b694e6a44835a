/*
 * Wraps an iterable source together with a loop variable name, an index variable name and a
 * starting index. It hands out the source's own iterator and keeps a running index counter beside
 * it.
 */
package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;

import java.util.Iterator;

@Beta
public final class ForeachData<S extends Iterable<T>, T> implements Iterable<T>  {
    private final S source;
    private final String variableName;
    private final String indexVariableName;
    private final int initialIndex;
    private int nextIndex;

    public ForeachData(S source, String variableName, String indexVariableName, int initialIndex) {
        this.source = source;
        this.variableName = variableName;
        this.indexVariableName = indexVariableName;
        this.initialIndex = initialIndex;
    }


    @Override
    public final Iterator<T> iterator() {
        // Resets the counter each time iteration starts, so the same instance can be looped again
        // from initialIndex.
        nextIndex = initialIndex;
        return source.iterator();
    }

    public final S getSource() {
        return source;
    }

    public final String getVariableName() {
        return variableName;
    }

    public final String getIndexVariableName() {
        return indexVariableName;
    }

    public final int getCurrentIndex() {
        // Post-increment returns the current index and then advances it: with initialIndex 1,
        // successive calls give 1, 2, 3.
        return nextIndex++;
    }
}
