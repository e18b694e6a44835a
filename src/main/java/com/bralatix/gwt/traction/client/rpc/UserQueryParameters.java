package com.bralatix.gwt.traction.client.rpc;

import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.Project;

/**
 * The data transfer version of the UserQuery.
 */
public class UserQueryParameters extends QueryParameters {

	 
	 /** (Optionally) Include directory users */
    public boolean includeDirectoryUsers;
    
    /** (Optionally) require that the search includes users with an email address */
    public boolean requireEmailAddress;
    
    /** 
     * Normally an email address query will look in the user object only.
     * If this is set to true then we will search the other email addresses
     * also
     */
    public boolean searchOtherEmailAddresses;
    
    /**
     * Null means no project scope. An array restricts the results to members of those projects.
     */
    public Project [] projectMembersScope;
    /**
     * Null means no goal scope.
     */
    public Goal goalMembersScope;  

    /**
     * GWT RPC needs a no-argument constructor to deserialize this type. Fields are public and
     * non-final so it can fill them.
     */
    public UserQueryParameters() {
    	
    }

	 public UserQueryParameters(String query, boolean includeInactive, int maxResults, 
	    boolean includeDirectoryUsers, boolean requireEmailAddress, boolean searchOtherEmailAddresses, 
	    Project [] projectMembersScope, Goal goalMembersScope) {
			// query, includeInactive and maxResults are held by QueryParameters. The remaining
			// flags belong to this subclass.
			super(query, includeInactive, maxResults);
			this.includeDirectoryUsers = includeDirectoryUsers;
			this.requireEmailAddress = requireEmailAddress;
			this.searchOtherEmailAddresses = searchOtherEmailAddresses;
			// The array is stored as passed, so later changes made by the caller show up here.
			this.projectMembersScope = projectMembersScope;
			this.goalMembersScope = goalMembersScope;
	 }

}
