/*
 * Declares the GWT RPC calls the client makes to the server for projects, users, entries, items,
 * goals, milestones, labels, collections, membership and templates. Each method can fail with
 * GwtTractionException, and every parameter and return type must be serializable by GWT RPC.
 * Callers use the asynchronous counterpart from ServiceFactory.getSdkService(), which takes an
 * extra callback argument, as MessageRouter's sendClientMessage call shows. Entries are addressed
 * by webViewUrl strings, while project-level calls take Project objects.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.bralatix.gwt.traction.client.DisplayValuePair;
import com.bralatix.gwt.traction.client.EmailAddress;
import com.bralatix.gwt.traction.client.EntryContent;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.EntryDetailsNode;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.GwtTractionException;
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

public interface SdkService extends RemoteService
{
	/**
	 * Each find method takes one query-parameter object from the rpc.query package and returns the
	 * matches as an ArrayList.
	 */
	public ArrayList<Project> findProjects(ProjectQueryParameters query) throws GwtTractionException;
	public ArrayList<User> findUsers(UserQueryParameters query) throws GwtTractionException;
	public ArrayList<EntryDetails> findEntries(EntryQueryParameters query) throws GwtTractionException;
	public ArrayList<ItemDetails> findItems(ItemQueryParameters query) throws GwtTractionException;
	/**
	 * These lookups take free text plus a maxResults count instead of a query object, scoped to
	 * one Project or Goal.
	 */
	public ArrayList<User> findProjectMember(Project project, String query, int maxResults) throws GwtTractionException;
	public ArrayList<User> findGoalMember(Goal goal, String query, int maxResults) throws GwtTractionException;
	public ArrayList<EmailAddress> findEmailAddress(String query, int maxResults) throws GwtTractionException;
	public ArrayList<Goal> findGoals(GoalQueryParameters queryParams) throws GwtTractionException;
	public ArrayList<Milestone> findMilestones(MilestoneQueryParameters queryParams) throws GwtTractionException;

	// Get all projects starting with the given first letter.
	ArrayList<Project> getProjects(char firstLetter) throws GwtTractionException; 

	public LabelNamesResult getLabelNames(Project project, String query, boolean includeEmpties) throws GwtTractionException;
	
	/**
	 * Collections are listed by name and then fetched by one of those names, or built from a data
	 * string; both fetch forms return DisplayValuePair lists.
	 */
	public ArrayList<String> getCollectionNames() throws GwtTractionException;
	public ArrayList<DisplayValuePair> getCollection(String collectionName) throws GwtTractionException;
	public ArrayList<DisplayValuePair> getCollectionFromData(String data) throws GwtTractionException;
	
	// Get the roots of the given project.
	public ArrayList<EntryDetailsNode> getProjectRoots(String webViewUrl, boolean prepareNextLevel) throws GwtTractionException;
	
	// Get all children of the given entry (the node). If prepareNextLevel is true, the sub-children
	// of the returned nodes are filled as well.
	public ArrayList<EntryDetailsNode> getChildren(String webViewUrl, boolean prepareNextLevel) throws GwtTractionException;
	
	// Fetch all the entries going up from this child to the root
	public ArrayList<EntryDetailsNode> getTreeToRoot(String webViewUrl, boolean includeAssignedToTwoLevels) throws GwtTractionException;
	
	public ProjectDetails getProjectDetails(Project project) throws GwtTractionException;
	
	public ArrayList<Project> getFavoriteProjects() throws GwtTractionException;
	public ArrayList<Project> setFavoriteProjects(ArrayList<Project> favoriteProjects) throws GwtTractionException;
	
	public ArrayList<Project> getProjectsFromIds(String projectIds) throws GwtTractionException;
	
	public Boolean setFollowing(String webViewUrl, boolean followingNewValue) throws GwtTractionException;

	/**
	 * Takes an array of webViewUrls, so several entries change status in one call, with the
	 * outcome returned in StatusChangeResult.
	 */
	public StatusChangeResult changeStatus(String[] webViewUrls, String newStatusLabel) throws GwtTractionException;

	// Returns
	//	a)	 null that means there aren't any files on this entry with the same names of the passed in
	//			file names.
	// 	b)  a String message that describes the list of files that are already on the entry.
	public String getOverwriteFilesMessage(String webViewUrl, ArrayList<String> newFiles) throws GwtTractionException;
	
	public ArrayList<String> getLiveContent(ArrayList<HashMap<String,String>> fetches) throws GwtTractionException;

	/**
	 * The second overload adds a ViewState and a webViewUrl to the phrase replacements; both
	 * return a String.
	 */
	public String evalSdlTemplate(String templateName, HashMap<String,String> phraseReplacements) throws GwtTractionException;
	public String evalSdlTemplate(String templateName, HashMap<String,String> phraseReplacements, ViewState viewState, String webViewUrl) throws GwtTractionException;
	
	/**
	 * The answer comes back as the public fields of ResolvedUsers.
	 */
	public ResolvedUsers getResolvedUsers(final ArrayList<User> usersToResolve, Project project) throws GwtTractionException;

	public InvitationResponse inviteUsers(final InvitationRequest invitationRequest) throws GwtTractionException;
	
	/**
	 * getMembers and setMembers are overloaded: the Project forms deal in Principal lists, while
	 * the webViewUrl forms deal in User lists and the getter takes an isTree flag.
	 */
	public ArrayList<Principal> getMembers(final Project project) throws GwtTractionException;
	
	public ArrayList<User> setMembers(final Project project, final ArrayList<Principal> members) throws GwtTractionException;

	/**
	 * Owners, members and assignees share one pattern: a getter taking a webViewUrl and an isTree
	 * flag, and a setter that sends a User list and returns a User list.
	 */
	public ArrayList<User> getOwners(String webViewUrl, boolean isTree) throws GwtTractionException;

	public ArrayList<User> setOwners(String webViewUrl, ArrayList<User> users) throws GwtTractionException;
	
	public ArrayList<User> getMembers(String webViewUrl, boolean isTree) throws GwtTractionException;

	public ArrayList<User> setMembers(String webViewUrl, ArrayList<User> users) throws GwtTractionException;

	public ArrayList<User> getAssignees(String webViewUrl, boolean isTree) throws GwtTractionException;

	public ArrayList<User> setAssignees(String webViewUrl, ArrayList<User> users) throws GwtTractionException;
	
	
	/**
	 * The return type is a boxed Boolean, so a null sent by the server arrives as null rather than
	 * false.
	 */
	public Boolean checkGwtSecureId(String clientSecureId) throws GwtTractionException;
	/**
	 * MessageRouter falls back to this call for client messages whenever its socket is absent or
	 * not ready; the argument is the Message JSON.
	 */
	public void sendClientMessage(String clientMessageJson) throws GwtTractionException;
	
	// Get simplified view content.
	public ArrayList<EntryContent> getListContents(String listViewUrl, ArrayList<String> additionalFields, ViewState listViewState, String requestedCorrelId) throws GwtTractionException;
	
}
