/*
 * Asynchronous twin of AdminService for GWT RPC: every method takes the same parameters as its
 * synchronous counterpart plus a trailing AsyncCallback typed with that method's return type, and
 * AsyncCallback<Void> where it returns nothing. Results arrive later in onSuccess, while a
 * GwtTractionException thrown on the server reaches onFailure. Instances come from
 * TsiServiceFactory.getAdminService.
 */
package tsi.sdk.gwt.traction.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.NewAccountFormInfo;
import com.bralatix.gwt.traction.client.Principal;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ProjectCreationInfo;
import com.bralatix.gwt.traction.client.User;

import java.util.ArrayList;
import java.util.Map;

public interface AdminServiceAsync
{
	void getFeedbackReport(AsyncCallback<FeedbackReport> callback);
	
	void findPrincipals(String name, char role, Project project, Map<String, String> filter, AsyncCallback<ArrayList<Principal>> callback);

	void getAllPrincipalGroups(boolean activeOnly, String authKey, AsyncCallback<ArrayList<Principal>> callback);

	void getNewAccountFormInfo(AsyncCallback<NewAccountFormInfo> callback);

	/**
	 * Arguments travel by position, so this order must match AdminService.createNewProject even
	 * though the owner parameter is named differently here.
	 */
	void createNewProject(	String projectName,
							String description, 
							boolean isPublic, 
							String ownerUsername, 
							String templateName,
							boolean copyUsers, 
							boolean isActive,
							AsyncCallback<Project> callback);

	void getProjectCreationInfo(AsyncCallback<ProjectCreationInfo> callback);

	/**
	 * Several adjacent String parameters share one type, so swapping two of them still compiles
	 * but sends the wrong fields.
	 */
	void createNewUser(	String username,
						String password,
						String firstName,
						String lastName,
						String email,
						String title,
						boolean isAdministrator,
						boolean isEnabled,
						String timezone,
						boolean forcePasswordChange,
						boolean isReadOnly,
						Map<String, String> authAttributes, 
						AsyncCallback<User> callback);

	/**
	 * The synchronous version declares no checked exception, so onFailure here only sees unchecked
	 * or transport errors.
	 */
	void createPasswordForNewUser(int maxLen, AsyncCallback<String> callback);
	
	/**
	 * onSuccess receives null; the request's lists are free of duplicates under EditableLabelName
	 * equality.
	 */
	void manageLabelNames(Project project, LabelNameManagementRequest request, AsyncCallback<Void> callback);

	void getLabelNameManagementData(Project project, AsyncCallback<LabelNameManagementData> callback);

	void getLabelNamesFromTemplate(Project project, String template, String localLang, AsyncCallback<ArrayList<LabelName>> callback);

	void extSearchIndexAdmin(String project, String index, String command, AsyncCallback<Void> callback);

	void extSearchDocumentAdmin(String project, String index, String command, AsyncCallback<Void> callback);
}
