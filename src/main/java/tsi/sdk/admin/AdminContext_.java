/*
 * Gives administrative code one entry point onto server state: it turns site-relative URLs into
 * absolute ones, reads projects and users from Engine.atoms, resolves principal types through the
 * configured user directories, and returns group properties for the server or a project. Its
 * methods read shared engine, server and configuration state when called.
 */
package tsi.sdk.admin;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminContext;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.sdk.admin.principal.MissingPrincipalTypeException;
import tsi.sdk.admin.principal.PlaceholderMissingPrincipalType;
import tsi.sdk.props.GroupProperty;

/**
 * Context for administrative tasks
 */
public class AdminContext_ implements AdminContext { 

	public AdminContext_(){}

	@Override
	public final String fqUrl(String shortUrl){
		final boolean isShortUrl = shortUrl != null && shortUrl.length() != 0
			? shortUrl.charAt(0) == '/'
			: false
		;
		
		if( isShortUrl ){
			return ServerAdmin.getServerDataInterpreter().getServerBaseURL()+shortUrl;
		}
		else
		{
			return shortUrl;
		}
	}
	
	@Override
	public final Project getProject(String name){
		return Engine.atoms.getProject(name);
	}

	@Override
	public final Project[] getProjects(){
		// Covers projects of either active status; only the array copy is sorted, by natural
		// order.
		List<? extends Project_> projs = Engine.atoms.getProjects( ActiveStatusFilter.EITHER );
		int sz = projs.size();
		Project_[] ret = new Project_[sz];
		ret = projs.toArray(ret);
		Arrays.sort(ret);
		return ret;
	}

	@Override
	public final User getUser(String name){
		return Engine.atoms.getUser( name );
	}
	
	@Override
	public final Iterable<? extends User> getUsers(){
		return getUsers(true);
	}
	
	@Override
	public final Iterable<? extends User> getUsers(boolean sort){
		List<? extends User_> users = Engine.atoms.getUsers();
		if(sort){
			// Sorts the list returned by Engine.atoms in place; with sort false the engine's order
			// is kept.
			Collections.sort(users);
		}
		return users;
	}
	
	/**
	 * @param name     The name of a principal type
	 * @return         The loaded principal type, or a placeholder type if there is no such type
	 */
	@Override
	public final PrincipalType getRawPrincipalType(String name){
		Objects.requireNonNull(name, "PrincipalType name");
		final com.bralatix.sdk.admin.UserDirectory directory = tsi.auth.AuthProvider.getCurrentUserDirectory();
		// The lookup is scoped to the current user's directory.
		PrincipalType ret = ConfigurationManager.getUserDirectories().getPrincipalType(directory, name);
		if(ret == null){
			// The principal name cannot be resolved into a configured principal type:
			// log the failure and return a placeholder type instead.
			MissingPrincipalTypeException e = MissingPrincipalTypeException.createInstance(name);
			Debug.logError(e, "Failed to load security principal type named '"+name+"'");
			// An unknown name still yields a non-null type, built from the directory and the
			// logged exception.
			return PlaceholderMissingPrincipalType.createInstance(directory, e);
		}
		else{
			return ret;
		}
	}
	
	public List<GroupProperty> getServerGroups(){
		return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty().getGroups();
	}

	public List<GroupProperty> getProjectGroups(Project proj){
		// Only a valid project is cast to Project_ to read its groups; an invalid one gives an
		// empty list, and null throws NullPointerException.
		if( proj.isValid() ){
			return ((Project_) proj).getProjectDataInterpreter().getGroupsProperty().getGroups();
		}
		else{
			return ImmutableList.of();
		}
	}
}
