/*
 * Entries tag with a "multi" result that lists the ids ERPUtil.getRequirementEntryTaggedIds finds
 * for the current scope with the fixed type "scenario".
 */
package com.pelvotix.erp.sdl.tag;

import com.pelvotix.erp.ERPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.SequencedSet;

/**
 * Collects the "scenario" entries associated with the current requirement entry.
 */
public final class RequirementScenarios extends Entries {

    public RequirementScenarios(Configuration config) {
        super(config);
    }

    @Override
    public final String getType(Scope scope) {
        return "multi";
    }

    @Override
    public final SequencedSet<? extends TractionId> getTractionIds(Scope scope) {
        SequencedSet<? extends TractionId> scenarioIds = ERPUtil.getRequirementEntryTaggedIds(scope, "scenario");
        // A null or empty lookup result becomes an empty sequenced set, so this method never
        // returns null.
        if (CollectionsUtil.isNullOrEmpty(scenarioIds)) {
            return SequencedSetUtil.emptySequencedSet();
        }
        return scenarioIds;
    }
}
