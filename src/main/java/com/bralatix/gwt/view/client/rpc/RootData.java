/*
 * Holds the request-level context sent with a view: who is asking and with what permissions, which
 * projects or user the request targets, two timestamps, and a set of scalar flags and settings.
 * The nested types are small ViewContent value holders; RequestingUser, TargetProjects and
 * TargetUser define equals and hashCode over their fields so that targets can be compared.
 * RootData's own accessors treat a null targetProjects as the all-projects case and return null or
 * false for any missing target, so callers can query without checking the nested objects first.
 * toDebugString joins the parts into one semicolon-separated line.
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

/**
 * The model we use for communicating view request content
 */
public final class RootData implements ViewContent {

   /**
    * Identity and permissions of the user making the request; the no-argument constructor leaves
    * all three fields null.
    */
   public static final class RequestingUser implements ViewContent {
      private User user;

      private Permissions<UserPermission> selfPermissions;

      private Permissions<Permission> serverPermissions;

      public static final RequestingUser createInstance(User user, Permissions<UserPermission> selfPermissions, Permissions<Permission> serverPermissions) {
         return new RequestingUser(user, selfPermissions, serverPermissions);
      }

      public RequestingUser() {
      }

      public RequestingUser(User user, Permissions<UserPermission> selfPermissions, Permissions<Permission> serverPermissions) {
         this.user = user;
         this.selfPermissions = selfPermissions;
         this.serverPermissions = serverPermissions;
      }

      @Override
      public final boolean equals(Object other) {
         if (!(other instanceof RequestingUser)) { return false; }
         RequestingUser otherReqUser = (RequestingUser) other;
         // Objects.equals makes two null fields count as equal, so two empty instances compare
         // equal; hashCode hashes the same three fields to stay consistent with equals.
         if (Objects.equals(user, otherReqUser.user) //
               && Objects.equals(selfPermissions, otherReqUser.selfPermissions) //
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

   public static abstract class TargetProjects implements ViewContent {
      /**
       * Compares targets by the all-projects flag, the single project and its permissions, but not
       * by the project list that equals also checks. Both null gives true and exactly one null
       * gives false. For example, two CertainTargetProjects with the same single project and
       * permissions but different lists give true here and false from equals.
       */
      public static final boolean haveSameTargetAndPermissions(TargetProjects projects1, TargetProjects projects2) {
         if (projects1 == null) {
            if (projects2 == null) { return true; }
            return false;
         } else if (projects2 == null) { return false; }
         if (projects1.isAllProjects() == projects2.isAllProjects() //
               && Objects.equals(projects1.getSingleProject(), projects2.getSingleProject()) //
               && Objects.equals(projects1.getSingleProjectPermissions(), projects2.getSingleProjectPermissions())) {
            return true;
         }
         return false;
      }

      @Override
      public final boolean equals(Object other) {
         // Works across subclasses through the abstract getters: an all-projects and a
         // certain-projects instance differ on isAllProjects, and two AllTargetProjects instances
         // are always equal because every getter returns a constant.
         if (!(other instanceof TargetProjects)) { return false; }
         TargetProjects otherTargetProjects = (TargetProjects) other;
         if (isAllProjects() == otherTargetProjects.isAllProjects() //
               && Objects.equals(getSingleProject(), otherTargetProjects.getSingleProject()) //
               && Objects.equals(getSingleProjectPermissions(), otherTargetProjects.getSingleProjectPermissions()) //
               && Objects.equals(getProjects(), otherTargetProjects.getProjects())) {
            return true;
         }
         return false;
      }

      @Override
      public final int hashCode() {
         return Objects.hash(isAllProjects(), getSingleProject(), getSingleProjectPermissions(), getProjects());
      }

      public abstract String toDebugString();

      public abstract boolean isAllProjects();

      public abstract boolean isSingleProject();

      public abstract Project getSingleProject();

      public abstract ArrayList<Project> getProjects();

      public abstract Permissions<Permission> getSingleProjectPermissions();
   }

   /**
    * Targets every project and carries no data, so the single-project and list getters return null
    * and callers must rely on isAllProjects.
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
      public final boolean isSingleProject() {
         return false;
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
    * Targets a given set of projects, optionally with one single project and that project's
    * permissions.
    */
   public static final class CertainTargetProjects extends TargetProjects {
      private Project singleProject;

      private Permissions<Permission> projectPermissions;

      private ArrayList<Project> projects;

      public static final CertainTargetProjects createInstance(Project singleProject, Permissions<Permission> projectPermissions, ArrayList<Project> projects) {
         return new CertainTargetProjects(singleProject, projectPermissions, projects);
      }

      public CertainTargetProjects() {
      }

      public CertainTargetProjects(Project singleProject, Permissions<Permission> projectPermissions, ArrayList<Project> projects) {
         this.singleProject = singleProject;
         this.projectPermissions = projectPermissions;
         this.projects = projects;
      }

      @Override
      public final String toDebugString() {
         return "TargetProjects: " + singleProject + " (" + projects.size() + " + total):[" + projectPermissions + "]";
      }

      @Override
      public final boolean isAllProjects() {
         return false;
      }

      @Override
      public final boolean isSingleProject() {
         // A null single project is a project set with no single project, so such an instance is
         // neither all-projects nor single-project.
         if (singleProject == null) {
            return false;
         } else {
            return true;
         }
      }

      @Override
      public final Project getSingleProject() {
         return singleProject;
      }

      @Override
      public final ArrayList<Project> getProjects() {
         return projects;
      }

      @Override
      public final Permissions<Permission> getSingleProjectPermissions() {
         return projectPermissions;
      }
   }

   public static final class TargetUser implements ViewContent {
      private User user;

      private Permissions<UserPermission> permissions;

      /**
       * Makes the requester the target, sharing the same user and self-permission objects rather
       * than copying them.
       */
      public static final TargetUser createInstance(RequestingUser reqUser) {
         return createInstance(reqUser.getUser(), reqUser.getSelfPermissions());
      }

      public static final TargetUser createInstance(User user, Permissions<UserPermission> permissions) {
         return new TargetUser(user, permissions);
      }

      public TargetUser() {
      }

      public TargetUser(User user, Permissions<UserPermission> permissions) {
         this.user = user;
         this.permissions = permissions;
      }

      @Override
      public final boolean equals(Object other) {
         if (!(other instanceof TargetUser)) { return false; }
         TargetUser otherTargetUser = (TargetUser) other;
         if (Objects.equals(user, otherTargetUser.user) //
               && Objects.equals(permissions, otherTargetUser.permissions)) {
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

      public final User getUser() {
         return user;
      }

      public final Permissions<UserPermission> getPermissions() {
         return permissions;
      }
   }

   /**
    * Two timestamps for the request, whose units this class does not fix; getLastModified returns
    * the value passed as the constructor's lastEntryDate.
    */
   public static final class Times implements ViewContent {
      private long now;

      private long lastMod;

      public static final Times createInstance(long now, long lastMod) {
         return new Times(now, lastMod);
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

      public final long getNow() {
         return now;
      }

      public final long getLastModified() {
         return lastMod;
      }
   }

   /**
    * Starts as an empty RequestingUser, so toDebugString can call it without a null check unless
    * the field is replaced with null.
    */
   public RequestingUser requestingUser = new RequestingUser();

   /**
    * The accessors below read null here as targeting all projects.
    */
   public TargetProjects targetProjects;

   public TargetUser targetUser;

   public Times times;

   /**
    * singleSignOn starts false, while inviteSupported, draftPreviewMode and liveActivityEnabled
    * start true.
    */
   public boolean singleSignOn;

   public boolean inviteSupported = true;

   /**
    * Starts at -1 rather than 0 until a count is assigned.
    */
   public int unreadNotificationCount = -1;

   public boolean draftPreviewMode = true;

   public int volumeIndex = 0;

   public boolean liveActivityEnabled = true;

   public String browserId;

   // the url for the start page for the server
   public String startPageUrl = null;

   /**
    * Left at the int default of 0 until set.
    */
   public int preferredChunkSize;

   public RootData() {
   }

   public final String toDebugString() {
      // Optional parts are appended only when non-null, each after a ';', while the scalar fields
      // are always written. With only the defaults this yields
      // "RequestingUser:null:[null]:[null];sso=false;invite=true;unreadNotifications=-1;draftPreview=true;volumeIndex=0;liveActivity=true;preferredChunkSize=0".
      StringBuilder ret = new StringBuilder();
      ret.append(requestingUser.toDebugString());
      if (targetProjects != null) {
         ret.append(';');
         ret.append(targetProjects.toDebugString());
      }
      if (targetUser != null) {
         ret.append(';');
         ret.append(targetUser.toDebugString());
      }
      if (times != null) {
         ret.append(';');
         ret.append(times.toDebugString());
      }
      ret.append(";sso=");
      ret.append(singleSignOn);
      ret.append(";invite=");
      ret.append(inviteSupported);
      ret.append(";unreadNotifications=");
      ret.append(unreadNotificationCount);
      ret.append(";draftPreview=");
      ret.append(draftPreviewMode);
      ret.append(";volumeIndex=");
      ret.append(volumeIndex);
      ret.append(";liveActivity=");
      ret.append(liveActivityEnabled);
      ret.append(";preferredChunkSize=");
      ret.append(preferredChunkSize);
      return ret.toString();
   }

   public final boolean isAllProjects() {
      // No target projects at all counts as every project, so a fresh RootData reports true here
      // and false from isSingleProject.
      if (targetProjects == null) { return true; }
      return targetProjects.isAllProjects();
   }

   public final boolean isSingleProject() {
      if (targetProjects == null) { return false; }
      if (targetProjects.isSingleProject()) { return true; }
      return false;
   }

   public final Project getSingleProject() {
      if (targetProjects == null) { return null; }
      return targetProjects.getSingleProject();
   }

   public final String getSingleProjectName() {
      Project singleProject = getSingleProject();
      // Null when there is no target, when the target is all projects, or when it is a project set
      // without a single project.
      if (singleProject == null) { return null; }
      return singleProject.getName();
   }

   public final Permissions<Permission> getSingleProjectPermissions() {
      if (targetProjects == null) { return null; }
      return targetProjects.getSingleProjectPermissions();
   }

   public final ArrayList<Project> getProjects() {
      if (targetProjects == null) { return null; }
      return targetProjects.getProjects();
   }

   /**
    * Returns the target user, not the requester, and null when no target user is set.
    */
   public final User getTargetUser() {
      if (targetUser == null) { return null; }
      return targetUser.getUser();
   }

   public final Permissions<UserPermission> getTargetUserPermissions() {
      if (targetUser == null) { return null; }
      return targetUser.getPermissions();
   }
}
