/*
 * Loops over the numbered content items of the edit in scope, keyed by integer id. Each pass sets
 * the item's id and content as scope variables. Null is returned, so no loop runs, when there is
 * no edit in scope (this also logs a warning) or when the edit's content has been altered.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import java.util.Map;

public final class EditItems extends SimpleIteratorLoopTag<Map.Entry<Integer, String>> {

    public static final String VAR_ITEM_ID = "edit.item.id";
    public static final String VAR_ITEM_CONTENT = "edit.item.content";
    public static final String VAR_ITEM_OFFSET = "edit.item.offset";

    @Override
    protected Iterable<? extends Map.Entry<Integer, String>> getValues(final Scope scope, 
    		final Scope localScope) {
        final NewEdit newEntry = scope.getCurrent(NewEdit.class);
        if (newEntry == null) {
            logMissingObjectWarning(scope, NewEdit.class);
            return null;
        }

        // Once content has been altered, the per-item breakdown is not offered, so the loop body
        // never runs.
        if (newEntry.hasAlteredContent()) {
            return null;
        }

        return newEntry.getItems().entrySet();
    }

    @Override
    protected void modifyScope(final Scope scope, 
    		final Iterable<? extends Map.Entry<Integer, String>> values,
            final Map.Entry<Integer, String> current, final int loopCounter) {
        // The id is stored as an int property, while the content is stored as an ordinary
        // variable.
        scope.putIntProperty(VAR_ITEM_ID, current.getKey());
        scope.setVariable(VAR_ITEM_CONTENT, current.getValue());
    }
}
