package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.iter.LabelNameIterator;

/**
 * Iterates every name in the set.
 */
public class LabelNamesAll extends LabelNamesTag {
    @Override
    public LabelNameIterator getLabelNameIterator(LabelNameSet labelNameSet) {
        return labelNameSet.getAll();
    }
}
