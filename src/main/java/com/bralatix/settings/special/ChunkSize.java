/*
 * Offers a fixed set of chunk sizes from 10 to 5000 as select options. Each number is added
 * through the one-argument addOption as its decimal string.
 */
package com.bralatix.settings.special;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

public class ChunkSize extends Select  {
    /**
     * Options are added in the order of this list.
     */
    public static final ImmutableList<Integer> CHUNK_SIZES = ImmutableList.of(10, 25, 50, 100, 200, 500, 1000, 2500, 5000);

    public ChunkSize(Configuration config) {
        super(config);
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        final SingleSelectEditor editor = getSelectEditor(container);
        CHUNK_SIZES.stream()
            .map(Object::toString)
            .forEach(editor::addOption);
        return editor;
    }
}
