/*
 * Holds the context a client view runs in: the requesting user with their own and server-wide
 * permissions, the projects and the user the view is aimed at, two time values, and flags and
 * counters such as single sign-on and the unread notification count. Each part is its own nested
 * value type; the outer accessors unwrap them and return null, or true for isAllProjects, when a
 * part is missing. Project targeting is either all projects or a certain set with one single
 * project and its permissions, and the shared base class compares both forms through its getters.
 */
package com.bralatix.gwt.view.client.rpc;

import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Permissions;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.UserPermission;
import com.bralatix.gwt.traction.client.ViewContent;

import java.util.ArrayList;
import java.util.Objects;

public final class RootData implements ViewContent {
	/**
	 * Value object for who made the request; equals and hashCode use the user and both permission
	 * sets, so two instances match only when all three are equal, nulls included.
	 */
	public static final class RequestingUser implements ViewContent {
		public static final RequestingUser createInstance(User user, Permissions<UserPermission> selfPermissions,
				Permissions<Permission> serverPermissions) {
			return new RequestingUser(user, selfPermissions, serverPermissions);
		}

		// do not use this, for GWT serialization only
		public RequestingUser() {
		}

		public RequestingUser(User user, Permissions<UserPermission> selfPermissions,
				Permissions<Permission> serverPermissions) {
			this.user = user;
			this.selfPermissions = selfPermissions;
			this.serverPermissions = serverPermissions;
		}

		@Override
		public final boolean equals(Object other) {
			// instanceof is false for null, so a null argument returns false here without a
			// separate check.
			if (other instanceof RequestingUser == false) {
				return false;
			}

			RequestingUser otherReqUser = (RequestingUser) other;
			if (Objects.equals(user, otherReqUser.user) && Objects.equals(selfPermissions, otherReqUser.selfPermissions)
					&& Objects.equals(serverPermissions, otherReqUser.serverPermissions)) {
				return true;
			}
			return false;
		}

		@Override
		public final int hashCode() {
			return Objects.hash(user, selfPermissions, serverPermissions);
		}

		public final String toDebugString() {
			return "RequestingUser:" + user + ":[" + selfPermissions + "]:[" + serverPermissions + "]";
		}

		private User user;
		private Permissions<UserPermission> selfPermissions;
		private Permissions<Permission> serverPermissions;

		public final User getUser() {
			return user;
		}

		public final Permissions<UserPermission> getSelfPermissions() {
			return selfPermissions;
		}

		public final Permissions<Permission> getServerPermissions() {
			return serverPermissions;
		}

	}

	/**
	 * Base of the two targeting forms; subclasses supply values through the abstract getters,
	 * which equals, hashCode and haveSameTargetAndPermissions all read.
	 */
	public static abstract class TargetProjects implements ViewContent {
		/**
		 * Two nulls match, one null does not. Unlike equals it ignores getProjects, so two certain
		 * targets with the same single project and permissions but different project lists give
		 * true here and false from equals.
		 */
		public static final boolean haveSameTargetAndPermissions(TargetProjects projects1, TargetProjects projects2) {
			if (projects1 == null) {
				if (projects2 == null) {
					return true;
				} else {
					return false;
				}
			} else {
				if (projects2 == null) {
					return false;
				}
			}
			// both non-null
			if (projects1.isAllProjects() != projects2.isAllProjects() || Objects.equals(projects1.getSingleProject(),
					projects2.getSingleProject()) == false) {
				return false;
			}

			if (Objects.equals(projects1.getSingleProjectPermissions(),
					projects2.getSingleProjectPermissions()) == false) {
				return false;
			}

			return true;
		}

		/**
		 * Compares through the getters, so instances of different subclasses can be compared; an
		 * all-projects and a certain target never match because isAllProjects differs.
		 */
		@Override
		public final boolean equals(Object other) {
			if (other instanceof TargetProjects == false) {
				return false;
			}

			TargetProjects otherTargetProjects = (TargetProjects) other;
			if (isAllProjects() != otherTargetProjects.isAllProjects()
					|| Objects.equals(getSingleProject(), otherTargetProjects.getSingleProject()) == false
					|| Objects.equals(getSingleProjectPermissions(),
							otherTargetProjects.getSingleProjectPermissions()) == false
					|| Objects.equals(getProjects(), otherTargetProjects.getProjects()) == false) {
				return false;
			}

			return true;

		}

		@Override
		public final int hashCode() {
			// Hashes the same four getter values equals compares, keeping equal objects at equal
			// hashes.
			return Objects.hash(isAllProjects(), getSingleProject(), getSingleProjectPermissions(), getProjects());
		}

		public abstract String toDebugString();

		public abstract boolean isAllProjects();

		public abstract Project getSingleProject();

		public abstract Permissions<Permission> getSingleProjectPermissions();

		public abstract ArrayList<Project> getProjects();

	}

	/**
	 * Has no fields and returns null from every project getter, so all instances are equal to each
	 * other.
	 */
	public static final class AllTargetProjects extends TargetProjects {
		public static final AllTargetProjects createInstance() {
			return new AllTargetProjects();
		}

		@Override
		public final String toDebugString() {
			return "TargetProjects:[*]";
		}

		@Override
		public final boolean isAllProjects() {
			return true;
		}

		@Override
		public final Project getSingleProject() {
			return null;
		}

		@Override
		public final Permissions<Permission> getSingleProjectPermissions() {
			return null;
		}

		@Override
		public final ArrayList<Project> getProjects() {
			return null;
		}

	}

	/**
	 * A chosen set of projects plus one single project and its permissions; any of the three may
	 * be null, and the constructor keeps the caller's list rather than a copy.
	 */
	public static final class CertainTargetProjects extends TargetProjects {
		public static final CertainTargetProjects createInstance(Project singleProject,
				Permissions<Permission> projectPermissions, ArrayList<Project> projects) {
			return new CertainTargetProjects(singleProject, projectPermissions, projects);
		}

		// do not use this, for GWT serialization only
		public CertainTargetProjects() {
		}

		public CertainTargetProjects(Project singleProject, Permissions<Permission> projectPermissions,
				ArrayList<Project> projects) {
			this.singleProject = singleProject;
			this.projectPermissions = projectPermissions;
			this.projects = projects;
		}

		/**
		 * Requires a non-null project list, since size() is called on it.
		 */
		@Override
		public final String toDebugString() {
			return "TargetProjects: " + singleProject + " (" + projects.size() + " + total):[" + projectPermissions
					+ "]";
		}

		@Override
		public final boolean isAllProjects() {
			return false;
		}


		private Project singleProject;
		private Permissions<Permission> projectPermissions;
		private ArrayList<Project> projects;

		@Override
		public final Project getSingleProject() {
			return singleProject;
		}

		@Override
		public final Permissions<Permission> getSingleProjectPermissions() {
			return projectPermissions;
		}

		@Override
		public final ArrayList<Project> getProjects() {
			return projects;
		}

	}

	public static final class TargetUser implements ViewContent {
		/**
		 * Takes the user and self permissions from the requesting user; its server permissions are
		 * not carried over. reqUser must not be null.
		 */
		public static final TargetUser createInstance(RequestingUser reqUser) {
			return createInstance(reqUser.getUser(), reqUser.getSelfPermissions());
		}

		public static final TargetUser createInstance(User user, Permissions<UserPermission> permissions) {
			return new TargetUser(user, permissions);
		}

		// do not use this, for GWT serialization only
		public TargetUser() {
		}

		public TargetUser(User user, Permissions<UserPermission> permissions) {
			this.user = user;
			this.permissions = permissions;
		}

		@Override
		public final boolean equals(Object other) {
			if (other instanceof TargetUser == false) {
				return false;
			}

			TargetUser otherTargetUser = (TargetUser) other;
			if (Objects.equals(user, otherTargetUser.user) && Objects.equals(permissions, otherTargetUser.permissions)) {
				return true;
			}
			return false;
		}

		@Override
		public final int hashCode() {
			return Objects.hash(user, permissions);
		}

		public final String toDebugString() {
			return "TargetUser: " + user + ":[" + permissions + "]";
		}

		private User user;
		private Permissions<UserPermission> permissions;

		public final User getUser() {
			return user;
		}

		public final Permissions<UserPermission> getPermissions() {
			return permissions;
		}
	}

	/**
	 * Two long time values; the constructor stores lastEntryDate in the field getLastModified
	 * returns, and the no-argument constructor leaves both at zero.
	 */
	public static final class Times implements ViewContent {
		public static final Times createInstance(final long now, final long lastEntryDate) {
			return new Times(now, lastEntryDate);
		}

		public Times() {
		}

		public Times(long now, long lastEntryDate) {
			this.now = now;
			this.lastMod = lastEntryDate;
		}

		public final String toDebugString() {
			return "Times:{now:" + now + ";lastMod:" + lastMod + "}";
		}

		private long now;
		private long lastMod;

		public final long getNow() {
			return now;
		}

		public final long getLastModified() {
			return lastMod;
		}
	}

	/**
	 * Starts as an empty RequestingUser rather than null, so toDebugString can call it without a
	 * check; target projects, target user and times start null.
	 */
	public RequestingUser requestingUser = new RequestingUser();

	public TargetProjects targetProjects;

	public TargetUser targetUser;

	public Times times;

	public boolean singleSignOn;
	public boolean inviteSupported = true;

	public int unreadNotificationCount = -1;

	public boolean draftPreviewMode = true;

	public int volumeIndex = 0;

	public boolean liveActivityEnabled = true;

	public String browserId;


	/**
	 * Skips null target projects, target user and times, then always appends the flags; a bare
	 * instance gives
	 * RequestingUser:null:[null]:[null];sso=false;invite=true;unreadNotifications=-1;draftPreview=true;volumeIndex=0;liveActivity=true.
	 */
	public final String toDebugString() {
		StringBuilder ret = new StringBuilder();
		
		ret.append(requestingUser.toDebugString());

		if (targetProjects != null) {
			ret.append(';').append(targetProjects.toDebugString());
		}
		if (targetUser != null) {
			ret.append(';').append(targetUser.toDebugString());
		}
		if(times!= null) {
			ret.append(';').append(times.toDebugString());
		}

		ret.append(";sso=").append(singleSignOn);
		
		ret.append(";invite=").append(inviteSupported);

		ret.append(";unreadNotifications=").append(unreadNotificationCount);

		ret.append(";draftPreview=").append(draftPreviewMode);

		ret.append(";volumeIndex=").append(volumeIndex);

		ret.append(";liveActivity=").append(liveActivityEnabled);

		
		return ret.toString();
	}
	
	/**
	 * With no target projects set, the view counts as covering all projects.
	 */
	public final boolean isAllProjects() {
		if(targetProjects==null) {
			return true;
		}
		return targetProjects.isAllProjects();
	}

	/**
	 * Decides by the size of the project list, not by getSingleProject: a list of exactly one
	 * gives true, a list of two gives false even when a single project is set, and all-projects
	 * targets give false because their list is null.
	 */
	public final boolean isSingleProject() {
		if (targetProjects == null) {
			return false;
		}
		// all-projects targets have no project list
		ArrayList<Project> projects = targetProjects.getProjects();
		if(projects != null && projects.size()==1) {
			return true;
		}
		return false;
	}


	/**
	 * Null when no target projects are set or the target is all projects.
	 */
	public final Project getSingleProject() {
		if (targetProjects == null) {
			return null;
		}
		return targetProjects.getSingleProject();
	}

	/**
	 * Null whenever getSingleProject is null.
	 */
	public final String getSingleProjectName() {
		Project project = getSingleProject();
		if (project == null) {
			return null;
		}
		return project.getName();
	}


	/**
	 * Same null cases as getSingleProject.
	 */
	public final Permissions<Permission> getSingleProjectPermissions() {
		if (targetProjects == null) {
			return null;
		}
		return targetProjects.getSingleProjectPermissions();
	}

	/**
	 * Null with no target projects or for all-projects targets.
	 */
	public final ArrayList<Project> getProjects() {
		if (targetProjects == null) {
			return null;
		}
		return targetProjects.getProjects();
	}

	/**
	 * Null when no target user is set; getTargetUserPermissions follows the same rule.
	 */
	public final User getTargetUser() {
		if (targetUser == null) {
			return null;
		}
		return targetUser.getUser();
	}

	public final Permissions<UserPermission> getTargetUserPermissions() {
		if (targetUser == null) {
			return null;
		}
		return targetUser.getPermissions();
	}
}
