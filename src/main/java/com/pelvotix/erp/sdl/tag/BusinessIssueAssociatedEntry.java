/*
 * Entries tag with a "single" result. It runs the same business-issue lookup as the multi variant,
 * filtered by the "required_custom_entry_type" configuration key, and keeps at most one of the ids
 * found.
 */
package com.pelvotix.erp.sdl.tag;

import com.pelvotix.erp.ERPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SequencedSetUtil;

import java.util.SequencedSet;

/**
 * Collects the first entry tagged with a business issue, restricted by the configured custom entry type.
 */
public final class BusinessIssueAssociatedEntry extends Entries {

    public BusinessIssueAssociatedEntry(Configuration config) {
        super(config);
    }

    @Override
    public final String getType(Scope scope) {
        return "single";
    }

    @Override
    public final SequencedSet<? extends TractionId> getTractionIds(Scope scope) {
            // Reduces the lookup result to a single-element or empty set, which matches the
            // "single" type reported by getType.
            return SequencedSetUtil.firstNonNullElementSingletonOrEmptySequencedSet(
                    ERPUtil.getBusinessIssueEntryTaggedIds(scope, getRequiredType()));
    }

    private final String getRequiredType() {
        return SimpleProperties.loadString(getConfiguration(), "required_custom_entry_type");
    }

}
