/*
 * Goal search box that hands a GoalOracle and display options straight to the content-search base.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.Goal;

public class GoalSearch extends AbstractContentSearch<Goal,GoalOracle>
{    
    public GoalSearch(GoalOracle oracle, SimpleSuggestBoxOptions options)
    {
        super(oracle, options);
    }
}
