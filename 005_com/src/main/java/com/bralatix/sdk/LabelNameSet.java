/*
 * Gives all, active or inactive label names as iterators, and get picks one of them from an
 * ActiveStatusFilter.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.util.ActiveStatusFilter;

import org.apache.commons.lang3.ObjectUtils;

public interface LabelNameSet {
    public LabelNameIterator getAll();

    public LabelNameIterator getActive();

    public LabelNameIterator getInactive();

    public default LabelNameIterator get(ActiveStatusFilter status) {
        // A null filter is treated as EITHER and returns getAll. The switch has no default, so a
        // new filter constant needs its own case here.
        return switch (ObjectUtils.defaultIfNull(status, ActiveStatusFilter.EITHER)) {
            case EITHER -> this.getAll();
            case ACTIVE -> this.getActive();
            case INACTIVE -> this.getInactive();
        };
    }
}
