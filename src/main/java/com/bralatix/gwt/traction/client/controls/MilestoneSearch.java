package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.Milestone;

/**
 * Thin binding of the milestone oracle to the shared content search box.
 */
public class MilestoneSearch extends AbstractContentSearch<Milestone, MilestoneOracle> {
    /**
     * @param oracle The oracle to use.
     * @param options Options, or null to use the default.
     */
    public MilestoneSearch(MilestoneOracle oracle, SimpleSuggestBoxOptions options) {
        super(oracle, options);
    }
}
