/*
 * Builds an administration drop-down with design, project, server and user groups, and shows or
 * hides each group as application events report the current user, project and target user. The
 * constructor creates every entry once and registers three handlers on the global event bus. Each
 * handler passes its event's data to an update method that toggles a group's visibility; the
 * project and target-user updates also rewrite that group's heading with an HTML-encoded display
 * name. The menu commands are static and read the current project or target user from ViewEngine
 * when clicked, not when the menu is built.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Permissions;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.UserPermission;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.js.Dialogs;
import com.bralatix.gwt.traction.client.ui.TractionMenuPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.customize.CustomizeDialog;
import com.bralatix.gwt.view.client.event.ProjectChangeEvent;
import com.bralatix.gwt.view.client.event.ProjectChangeHandler;
import com.bralatix.gwt.view.client.event.TargetUserChangeEvent;
import com.bralatix.gwt.view.client.event.TargetUserChangeHandler;
import com.bralatix.gwt.view.client.event.UserChangeEvent;
import com.bralatix.gwt.view.client.event.UserChangeHandler;

public class AdminMenu extends TractionMenuPanel
{
   /**
    * The commands are shared static instances. Those calling getSingleProject or getTargetUser
    * resolve that value at execution, so they act on whatever project or user is current at click
    * time.
    */
   private static final Command COMMAND_CUSTOMIZE_MENU = new Command() { public final void execute() { CustomizeDialog.showForProject(ViewEngine.getSingleProject()); }};;
   private static final Command COMMAND_LOGO_MANAGER = new Command() { public final void execute() { Dialogs.openLogoManager(); }};;
   private static final Command COMMAND_PROJECT_SETUP = new Command() { public final void execute() { ViewEngine.redirect(ViewEngine.state.toProjectSetup(ViewEngine.getSingleProject())); }};;
   /**
    * The project-scoped dialog commands pass the project name through ViewState.encode. The
    * server-scoped commands below open the same dialogs with null in place of a name.
    */
   private static final Command COMMAND_PROJECT_GROUP_EDITOR = new Command() { public final void execute() { Dialogs.openGroupsDialog(ViewState.encode(ViewEngine.getSingleProject().getName())); }};;
   private static final Command COMMAND_PROJECT_ACL_EDITOR = new Command() { public final void execute() { Dialogs.openAclDialog(ViewState.encode(ViewEngine.getSingleProject().getName())); }};
   private static final Command COMMAND_SERVER_SETUP = new Command() { public final void execute() { ViewEngine.redirect(ViewEngine.state.toServerSetup()); }};;
   private static final Command COMMAND_SERVER_GROUP_EDITOR = new Command() { public final void execute() { Dialogs.openGroupsDialog(null); }};;
   private static final Command COMMAND_SERVER_ACL_EDITOR = new Command() { public final void execute() { Dialogs.openAclDialog(null); }};
   private static final Command COMMAND_NEW_PROJECT = new Command() { public final void execute() { AdminMenu.showNewProjectDialog(); }};
   private static final Command COMMAND_PROFILE_EDTIOR = new Command() { public final void execute() { ViewEngine.navigate(ViewEngine.state.toEditProfile(ViewEngine.getTargetUser())); }};;
   private static final Command COMMAND_USER_SETUP = new Command() { public final void execute() { ViewEngine.redirect(ViewEngine.state.toUserSetup(ViewEngine.getTargetUser())); }};
   /**
    * A viewer holding ADMIN on the target user is redirected to user setup opened at its
    * "subscriptions" section. Anyone else navigates to the standalone subscription editor.
    */
   private static final Command COMMAND_USER_SUBSCRIPTIONS = new Command() { public final void execute() {
      if (ViewEngine.getTargetUserPermissions().has(UserPermission.ADMIN)) {
         ViewEngine.redirect(ViewEngine.state.toUserSetup(ViewEngine.getTargetUser(), "subscriptions"));
      }
      else {
         ViewEngine.navigate(ViewEngine.state.toEditSubscriptions(ViewEngine.getTargetUser()));
      }
   }};;
   
   /**
    * Applies one flag to every entry in a group, including its separator heading.
    */
   private static final void setVisible(UIObject[] items, boolean visible) {
      for (UIObject item: items) 
         item.setVisible(visible);
   }
   
   /**
    * Pairs entries and flags by index, so visible must be at least as long as items or an
    * ArrayIndexOutOfBoundsException is thrown.
    */
   private static final void setVisible(UIObject[] items, boolean[] visible) {
      for (int i = 0, len = items.length; i < len; i++)
         items[i].setVisible(visible[i]);
   }

   private final HTML projectLabel;
   private final HTML userLabel;
   private final Anchor userProfileEdit;
   private final Anchor userAccountSettings;
   private final Anchor userSubscriptions;
   
   /**
    * Each group array holds its separator first, then its items in menu order. The flag array
    * built in updateTargetUser depends on this order for userAdmin.
    */
   private final UIObject[] projectAdmin;
   private final UIObject[] serverAdmin;
   private final UIObject[] userAdmin;
   private final UIObject[] editCss;
   
   public AdminMenu() {
      super(true, false);
      addStyleName("admin-menu");
      
      this.editCss = new UIObject[] {
         this.addSeparator(i18n.core.gwtctrl_adminmenu_design_heading()), 
         this.addItem("customize", i18n.core.gwtctrl_adminmenu_design_item_customize(), COMMAND_CUSTOMIZE_MENU), 
         this.addItem("logo-manager", i18n.core.logomanager_launch_button_value(), COMMAND_LOGO_MANAGER)
      };
      
      // The separator is also kept in projectLabel so updateProject can replace its text with the
      // project's name.
      this.projectAdmin = new UIObject[] { 
         this.projectLabel = this.addSeparator(i18n.core.Project()),
         this.addItem("project-setup", i18n.core.Setup(), COMMAND_PROJECT_SETUP),
         this.addItem("group-editor", i18n.core.groups_editor_link_text(), COMMAND_PROJECT_GROUP_EDITOR),
         this.addItem("acl-editor", i18n.core.usetup_permissions_section_title(), COMMAND_PROJECT_ACL_EDITOR)
      };
      
      this.serverAdmin = new UIObject[] {
         this.addSeparator(i18n.core.Server()),
         this.addItem("server-setup", i18n.core.Setup(), COMMAND_SERVER_SETUP),
         this.addItem("group-editor", i18n.core.groups_editor_link_text(), COMMAND_SERVER_GROUP_EDITOR),
         this.addItem("acl-editor", i18n.core.usetup_permissions_section_title(), COMMAND_SERVER_ACL_EDITOR),
         this.addItem("new-project", i18n.core.New_Project(), COMMAND_NEW_PROJECT)
      };
      
      this.userAdmin = new UIObject[] {
            this.userLabel = this.addSeparator(i18n.core.User()),
            this.userProfileEdit = this.addItem("profile", i18n.core.Profile(), COMMAND_PROFILE_EDTIOR),
            this.userAccountSettings = this.addItem("user-setup", i18n.core.Account_Settings(), COMMAND_USER_SETUP),
            this.userSubscriptions = this.addItem("subscriptions", i18n.core.usetup_subscriptions_section_title(), COMMAND_USER_SUBSCRIPTIONS)
      };
      
      // The handler fields are initialised before this constructor body runs, even though they are
      // declared later in the class, so they are non-null when registered here.
      Global.events.addHandler(UserChangeEvent.getType(), this.userChangeHandler);
      Global.events.addHandler(ProjectChangeEvent.getType(), this.projectChangeHandler);
      Global.events.addHandler(TargetUserChangeEvent.getType(), this.targetUserChangeHandler);
   }
   
   private static final NewProjectDialog createNewProjectDialog() { 
      return new NewProjectDialog(); 
   }
   
   /**
    * Each call builds a new dialog instance.
    */
   public static final void showNewProjectDialog() {
      createNewProjectDialog().show(); 
   }
   
   /**
    * The server group follows SERVERADMIN alone. The menu is only ever made visible here, never
    * hidden, so hiding is decided in updateProject.
    */
   private final void updateUserPermisions(Permissions<UserPermission> selfPermissions, Permissions<Permission> serverPermissions) {
      boolean isServerAdmin = serverPermissions.has(Permission.SERVERADMIN);
      setVisible(this.serverAdmin, isServerAdmin);

      if (isServerAdmin) {
         this.setMenuVisible(true);
      }
   }
   
   /**
    * Project permissions come from the event, while server permissions are fetched from ViewEngine
    * at call time. Server admins count as project admins. For example, a user with ADMINISTER on
    * the project plus EDIT_STYLESHEET sees the project and design groups, while a server admin
    * without EDIT_STYLESHEET sees the project group but not the design group.
    */
   private final void updateProject(Project project, Permissions<Permission> projectPermissions) {
      Permissions<Permission> serverPermissions = ViewEngine.getServerPermissions();
      boolean isCssEditor = serverPermissions.has(Permission.EDIT_STYLESHEET);
      boolean isServerAdmin = serverPermissions.has(Permission.SERVERADMIN);
      
      
      // With no project, the menu's visibility follows server-admin status only.
      if (project == null) {
         setVisible(this.projectAdmin, false);
         this.setMenuVisible(isServerAdmin);
         setVisible(this.editCss, isServerAdmin && isCssEditor);
      }
      else {
         boolean isProjectAdmin = projectPermissions.has(Permission.ADMINISTER);
         isProjectAdmin |= isServerAdmin;
         
         setVisible(this.projectAdmin, isProjectAdmin);
         this.setMenuVisible(isProjectAdmin);
         // The display name is HTML-encoded before setHTML so any markup in the name shows as
         // text.
         this.projectLabel.setHTML(GwtUtil.encodeLiteralForHtml(project.getDisplayName()));
         setVisible(this.editCss, isProjectAdmin && isCssEditor);
      }
   }
    
   private final void updateTargetUser(User targetUser, Permissions<UserPermission> targetUserPermissions) {
      // A null target user hides the whole user group and leaves the label holding the previous
      // name.
      if (targetUser == null) {
         setVisible(this.userAdmin, false);
         return;
      }
      this.userLabel.setHTML(GwtUtil.encodeLiteralForHtml(targetUser.getDisplayName()));
      
      boolean profileEditVisible = targetUserPermissions.has(UserPermission.CREATE_OR_EDIT_PROFILE);
      boolean accountSettingsVisible = targetUserPermissions.has(UserPermission.ADMIN);
      boolean subscriptionsVisible = targetUserPermissions.has(UserPermission.MANAGE_SUBSCRIPTIONS);
      
      // The heading shows when any of its three entries does. For example, MANAGE_SUBSCRIPTIONS
      // alone gives {true, false, false, true}.
      setVisible(this.userAdmin, new boolean[] { profileEditVisible || accountSettingsVisible || subscriptionsVisible, profileEditVisible, accountSettingsVisible, subscriptionsVisible});
   }
   
   
   
   private final ProjectChangeHandler projectChangeHandler = new ProjectChangeHandler() {
      public final void onProjectChange(ProjectChangeEvent event) {
         updateProject(event.getProject(), event.getPermissions());
      }
   };
   
   private final UserChangeHandler userChangeHandler = new UserChangeHandler() {
      public final void onUserChange(UserChangeEvent event) {
         updateUserPermisions(event.getPermissions(), event.getServerPermissions());
      }
   };
   
   private final TargetUserChangeHandler targetUserChangeHandler = new TargetUserChangeHandler() {
      public final void onTargetUserChange(TargetUserChangeEvent event) {
         updateTargetUser(event.getTargetUser(), event.getPermissions());
      }
   };
   
   
}
