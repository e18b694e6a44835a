/*
 * Declares the callback-style client side of the SDK remote service: each method has the same
 * inputs as its counterpart in SdkService plus a trailing AsyncCallback, and returns void because
 * the reply comes later through onSuccess or onFailure. Instances come from
 * ServiceFactory.getSdkService(), which creates the proxy with GWT.create and points it at the SDK
 * entry point. The parameter and result types (query parameter objects, ViewState, User, Project
 * and so on) must be GWT-serializable for a call to go through.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.DisplayValuePair;
import com.bralatix.gwt.traction.client.EmailAddress;
import com.bralatix.gwt.traction.client.EntryContent;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.EntryDetailsNode;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.LabelNamesResult;
import com.bralatix.gwt.traction.client.Milestone;
import com.bralatix.gwt.traction.client.Principal;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ProjectDetails;
import com.bralatix.gwt.traction.client.StatusChangeResult;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.rpc.query.EntryQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.GoalQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.ItemQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.MilestoneQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.ProjectQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.UserQueryParameters;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The async counterpart of <code>SdkService</code>.
 */
public interface SdkServiceAsync {
    /**
     * The find methods take a query parameter object from the query package whose content type
     * matches the result list, for example EntryQueryParameters binds EntryDetails and findEntries
     * yields ArrayList<EntryDetails>, and GoalQueryParameters binds Goal for findGoals.
     */
    void findProjects(ProjectQueryParameters queryParameters, AsyncCallback<ArrayList<Project>> callback);
    void findUsers(UserQueryParameters queryParameters, AsyncCallback<ArrayList<User>> callback);
    void findEntries(EntryQueryParameters queryParameters, AsyncCallback<ArrayList<EntryDetails>> callback);
    void findItems(ItemQueryParameters queryParameters, AsyncCallback<ArrayList<ItemDetails>> callback);


    /**
     * These lookups take a raw query string and a maxResults cap directly instead of a parameter
     * object, scoped by a Project, a Goal, or nothing for email addresses.
     */
    void findProjectMember(Project project, String query, int maxResults, AsyncCallback<ArrayList<User>> callback);
    void findGoalMember(Goal goal, String query, int maxResults, AsyncCallback<ArrayList<User>> callback);
    void findEmailAddress(String query, int maxResults, AsyncCallback<ArrayList<EmailAddress>> callback);
    void findGoals(GoalQueryParameters queryParameters, AsyncCallback<ArrayList<Goal>> callback);
    void findMilestones(MilestoneQueryParameters queryParameters, AsyncCallback<ArrayList<Milestone>> callback);


    void getProjects(char firstLetter, AsyncCallback<ArrayList<Project>> callback);
    void getLabelNames(Project project, String type, boolean forAuthor, AsyncCallback<LabelNamesResult> callback);
    void getCollectionNames(AsyncCallback<ArrayList<String>> asyncCallback);
    void getCollection(String name, AsyncCallback<ArrayList<DisplayValuePair>> callback);

    /**
     * Same result type as getCollection, but the collection is passed as a JSON string instead of
     * being looked up by name.
     */
    void getCollectionFromData(String jsonCollection, AsyncCallback<ArrayList<DisplayValuePair>> callback);

    /**
     * The three tree methods all answer with EntryDetailsNode lists and pass the allPages flag on
     * unchanged; they start from a project id, a parent id or a leaf id respectively.
     */
    void getProjectRoots(String projectId, boolean allPages, AsyncCallback<ArrayList<EntryDetailsNode>> callback);
    void getChildren(String parentId, boolean allPages, AsyncCallback<ArrayList<EntryDetailsNode>> callback);
    void getTreeToRoot(String leaf, boolean allPages, AsyncCallback<ArrayList<EntryDetailsNode>> callback);

    void getProjectDetails(Project p, AsyncCallback<ProjectDetails> callback);

    void getFavoriteProjects(AsyncCallback<ArrayList<Project>> callback);
    /**
     * The reply carries a project list, so callers can take the stored list from the callback
     * instead of reusing their own argument.
     */
    void setFavoriteProjects(ArrayList<Project> projects, AsyncCallback<ArrayList<Project>> callback);
    void getProjectsFromIds(String projectIds, AsyncCallback<ArrayList<Project>> callback);
    
    void setFollowing(String entryId, boolean following, AsyncCallback<Boolean> callback);

    /**
     * One status is applied to every id in the array, and the whole batch is answered by a single
     * StatusChangeResult.
     */
    void changeStatus(String[] entryIds, String status, AsyncCallback<StatusChangeResult> callback);

    void getOverwriteFilesMessage(String folderId,
			ArrayList<String> filePaths,
			AsyncCallback<String> asyncCallback);

    void getLiveContent(ArrayList<HashMap<String, String>> itemParams, AsyncCallback<ArrayList<String>> callback);
    void evalSdlTemplate(String template, HashMap<String, String> attribs, AsyncCallback<String> callback);
    /**
     * This overload adds the ViewState and skin name, the same pair that
     * QueryContext.createInstance takes when building queries.
     */
    void evalSdlTemplate(String template, HashMap<String, String> attribs,
			ViewState viewState, String skinName, AsyncCallback<String> callback);

    void getResolvedUsers(ArrayList<User> users, Project project, AsyncCallback<ResolvedUsers> callback);
    void inviteUsers(InvitationRequest request, AsyncCallback<InvitationResponse> callback);

    
    /**
     * Owners, members and assignees each have a get and set pair keyed by entry id; the getter
     * takes an accumulate flag and the setter answers with a user list.
     */
    void getOwners(String entryId, boolean accumulate, AsyncCallback<ArrayList<User>> callback);
    void setOwners(String entryId, ArrayList<User> owners, AsyncCallback<ArrayList<User>> callback);

    void getMembers(String entryId, boolean accumulate, AsyncCallback<ArrayList<User>> callback);
    void setMembers(String entryId, ArrayList<User> members, AsyncCallback<ArrayList<User>> callback);

    void getAssignees(String entryId, boolean accumulate, AsyncCallback<ArrayList<User>> callback);
    void setAssignees(String entryId, ArrayList<User> assignees, AsyncCallback<ArrayList<User>> callback);


    /**
     * Project-keyed overloads: the getter yields Principal objects, while the setter takes
     * Principals and answers with User objects.
     */
    void getMembers(Project project, AsyncCallback<ArrayList<Principal>> callback);
    void setMembers(Project project, ArrayList<Principal> members, AsyncCallback<ArrayList<User>> callback);

    void checkGwtSecureId(String secureId, AsyncCallback<Boolean> callback);

    /**
     * With AsyncCallback<Void> only success or failure is reported; onSuccess receives null.
     */
    void sendClientMessage(String message, AsyncCallback<Void> callback);

    void getListContents(String listId, ArrayList<String> itemIds,
						 ViewState viewState, String skinName,
						 AsyncCallback<ArrayList<EntryContent>> asyncCallback);
}
