/*
 * Iterates the lists held in a variable's value, accepting an Iterable or a ListContext array and
 * returning null for any other value, including null.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;

import java.util.Arrays;

public final class ListsVariableTag extends ListsTag {

    @Override
    protected final Iterable<? extends ListContext> getValues(Scope scope) {
        Object lists = VariableTag.getVariableValue(this, scope);
        if (lists instanceof Iterable) {
            return (Iterable) lists;
        } else if (lists instanceof ListContext[]) {
            return Arrays.asList((ListContext[]) lists);
        }
        return null;
    }

}
