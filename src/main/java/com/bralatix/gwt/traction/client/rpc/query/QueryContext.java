/*
 * Records where a query is issued from: the view state, the skin name, the current projects, and
 * the ids of the current goal and milestone. The createInstance overloads narrow into the HashSet
 * variant, which turns the goal and milestone into their ids and calls the full constructor. A
 * single project is wrapped in a new one-element set.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.Milestone;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.ViewState;

import java.util.HashSet;

/**
 * This is a simple context object that may be serialized
 * along with query-related parameters.
 */
public class QueryContext implements IsSerializable {

    public static QueryContext createSimplestInstance( ViewState currentViewState, String skinName ) {
        // Leaves projects, goal and milestone unset.
        return new QueryContext( currentViewState, skinName, null, null, null );
    }

    public static QueryContext createInstance( ViewState currentViewState, String skinName, Project currentProject ) {
        return createInstance( currentViewState, skinName, currentProject, null, null );
    }

    public static QueryContext createInstance( ViewState currentViewState, String skinName, Project currentProject, Goal currentGoal, Milestone currentMilestone ) {
        // The cast selects the HashSet overload; a bare null would be ambiguous between the
        // Project and HashSet five-argument signatures. A null project yields null
        // currentProjects, not an empty set.
        if( currentProject == null ) return createInstance( currentViewState, skinName, (HashSet<Project>)null, currentGoal, currentMilestone );
        else {
            HashSet<Project> currentProjects = new HashSet<>();
            currentProjects.add( currentProject );
            return createInstance( currentViewState, skinName, currentProjects, currentGoal, currentMilestone );
        }
    }

    public static QueryContext createInstance( ViewState currentViewState, String skinName, HashSet<Project> currentProjects, Goal currentGoal, Milestone currentMilestone ) {
        // A null goal or milestone becomes a null id, so callers need not check either one before
        // passing it.
        return new QueryContext( currentViewState, skinName, currentProjects, currentGoal == null ? null : currentGoal.getId(), currentMilestone == null ? null : currentMilestone.getId() );
    }

    public ViewState viewState;
    public String skinName;
    public HashSet<Project> currentProjects;
    public TractionId currentGoalId;
    public TractionId currentMilestoneId;

    public QueryContext() {
    }

    public QueryContext( ViewState viewState, String skinName, HashSet<Project> currentProjects, TractionId currentGoalId, TractionId currentMilestoneId ) {
        this.viewState = viewState;
        this.skinName = skinName;
        this.currentProjects = currentProjects;
        this.currentGoalId = currentGoalId;
        this.currentMilestoneId = currentMilestoneId;
    }

}
