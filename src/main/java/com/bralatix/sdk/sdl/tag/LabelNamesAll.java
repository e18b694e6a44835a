/*
 * Supplies every label name of the set to the LabelNamesTag loop, so each one becomes current in
 * turn.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.iter.LabelNameIterator;

public class LabelNamesAll extends LabelNamesTag {
    public LabelNamesAll(Configuration config) {
        super(config);
    }

    @Override
    public LabelNameIterator getLabelNameIterator(LabelNameSet labelNameSet) {
        return labelNameSet.getAll();
    }
}
