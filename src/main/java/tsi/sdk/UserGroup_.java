package tsi.sdk;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserGroup;
import com.bralatix.sdk.admin.Principal;

import tsi.sdk.admin.principal.Principal_;

/**
 * Models a user group
 */
public final class UserGroup_ implements UserGroup, Comparable<UserGroup_> {
	
	/**
	 * @param proj  A project
	 * @return      The members of the project
	 * @throws NullPointerException if proj is null
	 */
	public static final Principal MEMBERS(Project proj){
		// For a project named "docs" this yields the group principal "traction:g:docs-members".
		return Principal_.create(null, "traction:g:"+proj.getName()+"-members");
	}
	/**
	 * @param proj  A project
	 * @return      The non-members of the project
	 * @throws NullPointerException if proj is null
	 */
	public static final Principal NONMEMBERS(Project proj){
		return Principal_.create(null, "traction:g:"+proj.getName()+"-nonmembers");
	}

	private final String name;

	public UserGroup_(String name){
		this.name=name;
	}

	@Override
	public String getName(){
		return name;
	}

	// All member lists are empty
	@Override
	public User[] getMembers(){
		// Returns null rather than an empty array, so callers must check for null.
		return null;
	}
	
	// @see #getMembers
	@Override
	public boolean isMember(User user){
		return false;
	}
	
	// Sort alphabetically
	@Override
	public int compareTo(UserGroup_ group){
		// Ordering follows String.compareTo, so it is case-sensitive and a null name throws.
		return name.compareTo(group.name);
	}
}
