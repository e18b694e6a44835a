package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.rpc.query.QueryContext;
import com.bralatix.gwt.traction.client.rpc.query.QueryOtherProperties;
import com.bralatix.gwt.traction.client.rpc.query.UserQueryOptions;
import com.bralatix.gwt.traction.client.rpc.query.UserQueryParameters;

import java.util.ArrayList;

public class MemberOracle extends TractionSuggestOracle<User> {

    private Project project;
    private Goal goal;

    // Implement the two callbacks.
    private abstract class AbstractUserSuggestionsCallback extends ResultCallback {
        protected final int count;
        protected AbstractUserSuggestionsCallback(String query, int count) {
            super(query);
            this.count = count;
        }
        @Override
        public final void onSuccess(ArrayList<User> results) {
            // Run a different request if we didn't get any results.
            if (!results.isEmpty())
                super.onSuccess(results);
            else
                getBroaderScopeResults();
        }
        protected abstract void getBroaderScopeResults();
    }

    /**
     * Project scope widens to everyone when no project member matches.
     */
    private class ProjectMemberSuggestionsCallback extends AbstractUserSuggestionsCallback {
        protected ProjectMemberSuggestionsCallback(String query, int count) {
            super(query, count);
        }
        @Override
        protected final void getBroaderScopeResults() {
          getAllSuggestions(query, count);
        }
    }

    /**
     * Goal scope widens to project members, which in turn may widen to everyone, so one query can
     * issue up to three requests.
     */
    private final class GoalMemberSuggestionsCallback extends AbstractUserSuggestionsCallback {
        private GoalMemberSuggestionsCallback(String query, int count) {
            super(query, count);
        }
        @Override
        protected final void getBroaderScopeResults() {
            // getMemberSuggestions asserts a project, so a saved goal without a project set widens
            // straight to everyone.
            if (project != null)
                getMemberSuggestions(query, count);
            else
                getAllSuggestions(query, count);
        }
    }

    private boolean allowNewUsers = false;
    private final boolean requireEmailAddress;
    private boolean searchOtherEmailAddresses;

    /** Create a new member oracle with the specified configuration and search options.
     * @param requireEmailAddress If true, require an e-mail address in newly invited user suggestions. Also
     * requires that the result search string be an e-mail address.
     * @param searchOtherEmailAddresses Whether to search other e-mail addresses for matches.
     */
    public MemberOracle(boolean requireEmailAddress, boolean searchOtherEmailAddresses) {
        this.requireEmailAddress = requireEmailAddress;
        this.searchOtherEmailAddresses = searchOtherEmailAddresses;
    }

    public Project getProject() { return project; }
    public void setProject(Project project) { this.project = project; }
    public Goal getGoal() { return goal; }
    public void setGoal(Goal goal) { this.goal = goal; }

    /**
     * Each scope step rewrites the heading, so the heading shown names the last scope actually
     * searched.
     */
    private void setDisplayHeading(String heading) {
        FlowPanel h = control.getDisplayHeader();
        h.setVisible(true);
        h.getElement().setInnerHTML(heading);
    }

    public void setAllowInviteNewUsers(boolean allowInviteNewUsers) {
        this.allowNewUsers = allowInviteNewUsers;
    }

    public boolean getAllowInviteNewUsers() {
        return allowNewUsers;
    }

    public void setSearchOtherEmailAddresses(boolean searchOtherEmailAddresses) {
        this.searchOtherEmailAddresses = searchOtherEmailAddresses;
    }

    @Override
    public void addSyntheticSuggestions(String text, ArrayList<SuggestOracle.Suggestion> matches) {
        // The invite suggestion is appended regardless of how many real matches exist.
        if (allowNewUsers)
          matches.add(new NewTypedSuggestion(text, User.createForInvite(text)));
    }

    @Override
    public void getSuggestions(String query, int count) {
        // Scope to a goal if in a goal context and the goal has been saved; otherwise,
        // scope to a project if in a project context; otherwise, everyone.
        //
        // When a scoped search finds nothing, the scope is widened: goal
        // members fall back to project members, and project members fall
        // back to everyone.
        //
        if (goal != null && goal.getId() != null)
            getGoalSuggestions(query, count);
        else if (project != null)
            getMemberSuggestions(query, count);
        else
            getAllSuggestions(query, count);
    }

    private void getAllSuggestions(String query, int count) {
        setDisplayHeading(i18n.core.gwtctrl_user_search_textbox_scope_everyone());
        // Plain ResultCallback: the widest scope has nothing to fall back to, so an empty result
        // is shown as empty.
        ServiceFactory.getSdkService().findUsers(getUserQueryParametersForAllSuggestions(query, count), new ResultCallback(query));
    }

    private final UserQueryParameters getUserQueryParametersForAllSuggestions(String queryText, int maxResults) {
        return new UserQueryParameters(
            queryText,
            QueryContext.createSimplestInstance(options.getCurrentViewState(), options.getCurrentSkinName()),
            QueryOtherProperties.createEmptyInstance(),
            new UserQueryOptions(
                maxResults,
                null,
                null,
                false,
                allowNewUsers,
                requireEmailAddress,
                searchOtherEmailAddresses
            )
        );
    }

    private void getMemberSuggestions(String query, int count) {
        // Callers reach this only with a project set: from getSuggestions directly, or from a goal
        // fallback.
        assert (project != null);
        setDisplayHeading(i18n.core.gwtctrl_user_search_textbox_scope_members());
        ServiceFactory.getSdkService().findProjectMember(project, query, count, new ProjectMemberSuggestionsCallback(query, count));
    }

    private void getGoalSuggestions(String query, int count) {
        assert (goal != null);
        setDisplayHeading(i18n.core.gwtctrl_user_search_textbox_scope_goal_members());
        ServiceFactory.getSdkService().findGoalMember(goal, query, count, new GoalMemberSuggestionsCallback(query, count));
    }

    @Override
    public String getResultName(String query, User user) {
        return user.getDisplayHtml();
    }

    @Override
    public String getResultValue(User user) {
        return user.getName();
    }
}
