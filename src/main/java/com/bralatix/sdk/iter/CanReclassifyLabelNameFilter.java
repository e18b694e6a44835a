/*
 * Turns a TractionSecurityManager into a Predicate over label names, so streams or filters keep
 * only those for which checkReclassifyQ returns true on the manager supplied at construction.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionSecurityManager;

import java.util.function.Predicate;

/**
 * Accepts a label name when checkReclassifyQ returns true for it.
 */
public final class CanReclassifyLabelNameFilter implements Predicate<LabelName> {

    private final TractionSecurityManager security;

    public CanReclassifyLabelNameFilter(TractionSecurityManager security) {
        this.security = security;
    }

    @Override
    public final boolean test(LabelName ln) {
        // Each call asks the manager again; nothing is cached in this filter.
        return security.checkReclassifyQ(ln);
    }
}
