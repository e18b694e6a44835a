/*
 * Builds label-name predicates that full-match a regex against each local name; the mode flag
 * picks which match outcome yields false, and the static factories are the only way to create one.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.LabelName;

import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class LabelNamePatternFilter
implements Predicate<LabelName> {

    public static final LabelNamePatternFilter include(Pattern pattern) {
        return getInstance(pattern, true);
    }

    public static final LabelNamePatternFilter exclude(Pattern pattern) {
        return getInstance(pattern, false);
    }

    private static final LabelNamePatternFilter getInstance(Pattern pattern,
            boolean includeMode) {
        if (null == pattern) { throw new NullPointerException(); }
        return new LabelNamePatternFilter(pattern, includeMode);
    }

    private final Pattern pattern;
    private final boolean includeMode;

    private LabelNamePatternFilter(Pattern pattern, boolean includeMode) {
        this.pattern = pattern;
        this.includeMode = includeMode;
    }

    @Override
    public final boolean test(LabelName labelName) {
        // A null name passes in either mode without consulting the pattern.
        if (null == labelName) {
            return true;
        } else if (pattern.matcher(labelName.getLocalName()).matches() ==
                includeMode) {
            // With pattern tmp.* in include mode, local name tmpX matches, true equals true, so
            // false; xtmp yields true, and exclude mode reverses both.
            return false;
        } else {
            return true;
        }
    }
}
