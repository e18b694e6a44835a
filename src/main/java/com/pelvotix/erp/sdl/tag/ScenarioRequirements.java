package com.pelvotix.erp.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SequencedSetUtil;

import java.util.Collection;
import java.util.SequencedSet;

/**
 * Collects the tracked requirement entries under a given scenario entry (meaning a "requirement" entry which has a
 * scenario label).
 */
public final class ScenarioRequirements extends Entries {

    public ScenarioRequirements(Configuration config) {
        super(config);
    }

    /**
     * Without a current scenario this is a plain "multi" list that getTractionIds makes empty;
     * with one it is a label search.
     */
    @Override
    public final String getType(Scope scope) {
        if (getCurrentScenario(scope) == null) {
            return "multi";
        }
        return "cat";
    }

    @Override
    protected final boolean getLabels(Scope scope, Project curProj, Collection<LabelName> labels,
            StringBuilder catRequestParam) {
        Entry scenario = getCurrentScenario(scope);
        if (scenario == null) {
            return false;
        }
        // The scenario's own label is both the search label and the rapid selector request
        // parameter.
        LabelName scenarioEntryLabel = scenario.getLabelName();
        labels.add(scenarioEntryLabel);
        catRequestParam.append(scenarioEntryLabel.getRapidSelectorFormat());
        return true;
    }

    /**
     * We should only have a scenario context to list scenario requirement entries - if there is no current scenario
     * entry then we should not generate a search.
     *
     * @param scope The current scope to look for the scenario content entry.
     * @return the requirement search, or {@code null} without a current scenario.
     */
    @Override
    public final String getSearch(Scope scope) {
        if (getCurrentScenario(scope) == null) {
            return null;
        }
        // Restricts the label search to "requirement" entries.
        return "x(requirement)";
    }

    @Override
    public final SequencedSet<? extends TractionId> getTractionIds(Scope scope) {
        if (getCurrentScenario(scope) == null) {
            return SequencedSetUtil.emptySequencedSet();
        }
        // Null here leaves the ids to the label search set up by getLabels and getSearch.
        return null;
    }

    private final Entry getCurrentScenario(Scope scope) {
        Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            return null;
        }
        // Only a "scenario" custom entry counts; any other current entry gives no results.
        if (!"scenario".equals(entry.getCustomEntryType())) {
            return null;
        }
        return entry;
    }
}
