package com.bralatix.settings.special;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

/**
 * A <code>Select</code> for iteration chunk sizes.
 */
public class ChunkSize extends Select {
    
    /** The known and allowed values for chunk sizes. */
    public static final ImmutableList<Integer> CHUNK_SIZES = ImmutableList.of(10, 25, 50, 100, 200, 500, 1000, 2500, 5000);

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        SingleSelectEditor editor = this.getSelectEditor(container);
        // Each size's decimal string is both value and label, in the list's ascending order.
        CHUNK_SIZES.stream().map(Object::toString).forEach(editor::addOption);
        return editor;
    }
}
