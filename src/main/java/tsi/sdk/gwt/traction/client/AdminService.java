package tsi.sdk.gwt.traction.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.NewAccountFormInfo;
import com.bralatix.gwt.traction.client.Principal;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ProjectCreationInfo;
import com.bralatix.gwt.traction.client.User;

import java.util.ArrayList;
import java.util.Map;

/**
 * Server side of the administrative RPC; every method here must have a matching entry in
 * AdminServiceAsync with a trailing callback.
 */
public interface AdminService extends RemoteService
{
	FeedbackReport getFeedbackReport() throws GwtTractionException;

	/**
	 * Find PrincipalEntities by name.
	 * 
	 * @param filter may be null
	 */
	ArrayList<Principal> findPrincipals(String name, char role, Project project, Map<String, String> filter) throws GwtTractionException;

	/**
	 * Both the active-only flag and the auth key are passed through to the server unchanged.
	 */
	ArrayList<Principal> getAllPrincipalGroups(boolean activeOnly, String authKey) throws GwtTractionException;

	/**
	 * Retrieves information necessary to initialize the new account form
	 */
	NewAccountFormInfo getNewAccountFormInfo() throws GwtTractionException;

	/**
	 * Create a new Project.
	 * 
	 * @param copyUsers controls whether or not the members of the template are copied to the new project
	 */
	Project createNewProject(String projectName, String description, boolean isPublic, String owner, String templateName, boolean copyUsers, boolean isActive) throws GwtTractionException;

	/**
	 * Retrieves information necessary to initialize the new project form
	 */
	ProjectCreationInfo getProjectCreationInfo() throws GwtTractionException;

	/**
	 * Create a new User. 
	 */
	User createNewUser(	String username,
						String password,
						String firstName,
						String lastname,
						String email,
						String title,
						boolean isAdministrator,
						boolean isEnabled,
						String timezone,
						boolean forcePasswordChange,
						boolean isReadOnly,
						Map<String, String> authAttributes) throws GwtTractionException;

	/**
	 * Generate an arbitrary password.
	 * @return arbitrary string
	 */
	String createPasswordForNewUser(int maxLen);

	/**
	 * Perform given editing action on icons for the given project. 
	 * 
	 * @param project if project is null do global icons
	 */
	void manageLabelNames(Project project, LabelNameManagementRequest request) throws GwtTractionException;

	/**
	 * Retrieves project details for the icon management administrative function,
	 * the list of icons for a specified project, user and group information, and
	 * the list of free icon names.
	 * 
	 * @param project null if global
	 * @return icon management data for the specified project
	 */
	LabelNameManagementData getLabelNameManagementData(Project project) throws GwtTractionException; 
	
	/**
	 * Get all local labels from the specified template to help populate the project creation dialog
	 * @param project result will include all labels native to the given project plus the template labels
	 * @param lang desired language of the local name
	 */
	ArrayList<LabelName> getLabelNamesFromTemplate(Project project, String template, String lang) throws GwtTractionException;

	/**
	 *  Administrative command on an external search index.
	 */
	void extSearchIndexAdmin(String project, String index, String command) throws GwtTractionException;

	/**
	 * Delete or update search index document.
	 * 
	 * @param command delete or update
	 */
	void extSearchDocumentAdmin(String project, String index, String command) throws GwtTractionException;
}
