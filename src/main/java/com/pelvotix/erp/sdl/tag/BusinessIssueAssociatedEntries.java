/*
 * Entries tag with a "multi" result that returns the ids ERPUtil.getBusinessIssueEntryTaggedIds
 * finds for the current scope. The lookup is given the custom entry type read from the
 * "required_custom_entry_type" configuration key.
 */
package com.pelvotix.erp.sdl.tag;

import com.pelvotix.erp.ERPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.SequencedSet;

/**
 * Collects the entries tagged with a business issue, restricted by the configured custom entry type.
 */
public final class BusinessIssueAssociatedEntries extends Entries {

    public BusinessIssueAssociatedEntries(Configuration config) {
        super(config);
    }

    @Override
    public final String getType(Scope scope) {
        return "multi";
    }

    @Override
    public final SequencedSet<? extends TractionId> getTractionIds(Scope scope) {
        SequencedSet<TractionId> requirementIds = ERPUtil.getBusinessIssueEntryTaggedIds(scope, getRequiredType());
        // A null or empty lookup result is replaced by an empty sequenced set, so callers of
        // getTractionIds never receive null from this tag.
        if (CollectionsUtil.isNullOrEmpty(requirementIds)) {
            return SequencedSetUtil.emptySequencedSet();
        }
        return requirementIds;
    }

    /**
     * Read on every call rather than cached, so the type always reflects the tag's current
     * configuration.
     */
    private final String getRequiredType() {
        return SimpleProperties.loadString(getConfiguration(), "required_custom_entry_type");
    }

}
