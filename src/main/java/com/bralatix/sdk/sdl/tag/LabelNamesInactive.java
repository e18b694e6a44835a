/*
 * Supplies the set's inactive label names to the LabelNamesTag loop, so only those become current
 * in turn.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.iter.LabelNameIterator;

public class LabelNamesInactive extends LabelNamesTag {
    public LabelNamesInactive(Configuration config) {
        super(config);
    }

    @Override
    public LabelNameIterator getLabelNameIterator(LabelNameSet labelNameSet) {
        return labelNameSet.getInactive();
    }
}
