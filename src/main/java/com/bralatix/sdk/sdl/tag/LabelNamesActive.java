/*
 * Supplies the set's active label names to the LabelNamesTag loop, so only those become current in
 * turn.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.iter.LabelNameIterator;

public class LabelNamesActive extends LabelNamesTag {
    public LabelNamesActive(Configuration config) {
        super(config);
    }

    @Override
    public LabelNameIterator getLabelNameIterator(LabelNameSet labelNameSet) {
        return labelNameSet.getActive();
    }
}
