/*
 * Adapts a label-name predicate into a label predicate by testing each label's name with it.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;

import java.util.function.Predicate;

public final class LabelNameLabelFilter
implements Predicate<Label> {

    /**
     * Stored without a null check, so a null filter only fails once test runs.
     */
    private final Predicate<LabelName> labelNameFilter;

    public LabelNameLabelFilter(Predicate<LabelName> labelNameFilter) {
        this.labelNameFilter = labelNameFilter;
    }

    @Override
    public final boolean test(Label label) {
        return labelNameFilter.test(label.getLabelName());
    }
}
