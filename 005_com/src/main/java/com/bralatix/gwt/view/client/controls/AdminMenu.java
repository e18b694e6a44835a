/*
 * An admin menu with design, project, server and user sections, each a separator followed by
 * items, shown or hidden as permissions arrive. The constructor builds every section with
 * addSeparator and addItem, keeps each section in an array, and registers three handlers on
 * Global.events. Each handler passes its event's data to an update method, which toggles section
 * visibility and may call setMenuVisible. The project and target-user updates also rewrite the
 * section label with the HTML-encoded display name. The static commands read the project or target
 * user from ViewEngine when clicked, so they act on whatever is current at that moment.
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

public class AdminMenu extends TractionMenuPanel {

	private static final Command COMMAND_CUSTOMIZE_MENU = new Command() {
		@Override
		public final void execute() {
			CustomizeDialog.showForProject(ViewEngine.getProject());
		}
	};

	private static final Command COMMAND_LOGO_MANAGER = new Command() {
		@Override
		public final void execute() {
			Dialogs.openLogoManager();
		}
	};

	private static final Command COMMAND_PROJECT_SETUP = new Command() {
		@Override
		public final void execute() {
			ViewEngine.redirect(ViewEngine.state.toProjectSetup(ViewEngine.getProject()));
		}
	};

	private static final Command COMMAND_PROJECT_GROUP_EDITOR = new Command() {
		@Override
		public final void execute() {
			// The project-level dialogs receive the project name through ViewState.encode, while
			// the server-level commands below pass null to the same dialogs.
			Dialogs.openGroupsDialog(ViewState.encode(ViewEngine.getProject().getName()));
		}
	};

	private static final Command COMMAND_PROJECT_ACL_EDITOR = new Command() {
		@Override
		public final void execute() {
			Dialogs.openAclDialog(ViewState.encode(ViewEngine.getProject().getName()));
		}
	};

	private static final Command COMMAND_SERVER_SETUP = new Command() {
		@Override
		public final void execute() {
			ViewEngine.redirect(ViewEngine.state.toServerSetup());
		}
	};

	private static final Command COMMAND_SERVER_GROUP_EDITOR = new Command() {
		@Override
		public final void execute() {
			Dialogs.openGroupsDialog(null);
		}
	};

	private static final Command COMMAND_SERVER_ACL_EDITOR = new Command() {
		@Override
		public final void execute() {
			Dialogs.openAclDialog(null);
		}
	};

	private static final Command COMMAND_NEW_PROJECT = new Command() {
		@Override
		public final void execute() {
			showNewProjectDialog();
		}
	};

	private static final Command COMMAND_PROFILE_EDTIOR = new Command() {
		@Override
		public final void execute() {
			ViewEngine.navigate(ViewEngine.state.toEditProfile(ViewEngine.getTargetUser()));
		}
	};

	private static final Command COMMAND_USER_SETUP = new Command() {
		@Override
		public final void execute() {
			ViewEngine.redirect(ViewEngine.state.toUserSetup(ViewEngine.getTargetUser()));
		}
	};

	private static final Command COMMAND_USER_SUBSCRIPTIONS = new Command() {
		@Override
		public final void execute() {
			// Target users holding ADMIN are redirected to the "subscriptions" part of user setup;
			// anyone else navigates to the edit-subscriptions state.
			if (ViewEngine.getTargetUserPermissions().has(UserPermission.ADMIN)) {
				ViewEngine.redirect(ViewEngine.state.toUserSetup(ViewEngine.getTargetUser(), "subscriptions"));
			} else {
				ViewEngine.navigate(ViewEngine.state.toEditSubscriptions(ViewEngine.getTargetUser()));
			}
		}
	};

	private final ProjectChangeHandler projectChangeHandler = new ProjectChangeHandler() {
		@Override
		public final void onProjectChange(ProjectChangeEvent event) {
			updateProject(event.getProject(), event.getPermissions());
		}

	};

	private final UserChangeHandler userChangeHandler = new UserChangeHandler() {
		@Override
		public final void onUserChange(UserChangeEvent event) {
			updateUserPermisions(event.getPermissions(), event.getServerPermissions());
		}
	};

	private final TargetUserChangeHandler targetUserChangeHandler = new TargetUserChangeHandler() {

		@Override
		public final void onTargetUserChange(TargetUserChangeEvent event) {
			updateTargetUser(event.getTargetUser(), event.getPermissions());
		}
	};

	private final HTML projectLabel;
	private final HTML userLabel;

	private final Anchor userProfileEdit;
	private final Anchor userAccountSettings;
	private final Anchor userSubscriptions;

	/**
	 * Each array holds its separator first, then its items in the order added; updateTargetUser
	 * depends on userAdmin keeping that order.
	 */
	private final UIObject[] projectAdmin;
	private final UIObject[] serverAdmin;
	private final UIObject[] userAdmin;
	private final UIObject[] editCss;

	private static final void setVisible(UIObject[] items, boolean visible) {
		for (UIObject item : items) {
			item.setVisible(visible);
		}
	}

	/**
	 * Pairs items[i] with visible[i], so visible needs at least items.length entries.
	 */
	private static final void setVisible(UIObject[] items, boolean[] visible) {
		int len = items.length;
		for (int i = 0; i < len; i++) {
			items[i].setVisible(visible[i]);
		}
	}

	public AdminMenu() {
		super(true, false);

		addStyleName("admin-menu");

		editCss = new UIObject[] {
			addSeparator(i18n.core.gwtctrl_adminmenu_design_heading()),
			addItem("customize", i18n.core.gwtctrl_adminmenu_design_item_customize(), COMMAND_CUSTOMIZE_MENU),
			addItem("logo-manager", i18n.core.logomanager_launch_button_value(), COMMAND_LOGO_MANAGER)
		};

		// projectLabel is captured inline so updateProject can later replace its text with the
		// project's name.
		projectAdmin = new UIObject[] {
			projectLabel = addSeparator(i18n.core.Project()),
			addItem("project-setup", i18n.core.Setup(), COMMAND_PROJECT_SETUP),
			addItem("group-editor", i18n.core.groups_editor_link_text(), COMMAND_PROJECT_GROUP_EDITOR),
			addItem("acl-editor", i18n.core.usetup_permissions_section_title(), COMMAND_PROJECT_ACL_EDITOR)
		};

		serverAdmin = new UIObject[] {
			addSeparator(i18n.core.Server()),
			addItem("server-setup", i18n.core.Setup(), COMMAND_SERVER_SETUP),
			addItem("group-editor", i18n.core.groups_editor_link_text(), COMMAND_SERVER_GROUP_EDITOR),
			addItem("acl-editor", i18n.core.usetup_permissions_section_title(), COMMAND_SERVER_ACL_EDITOR),
			addItem("new-project", i18n.core.New_Project(), COMMAND_NEW_PROJECT)
		};

		userAdmin = new UIObject[] {
			userLabel = addSeparator(i18n.core.User()),
			userProfileEdit = addItem("profile", i18n.core.Profile(), COMMAND_PROFILE_EDTIOR),
			userAccountSettings = addItem("user-setup", i18n.core.Account_Settings(), COMMAND_USER_SETUP),
			userSubscriptions = addItem("subscriptions", i18n.core.usetup_subscriptions_section_title(), COMMAND_USER_SUBSCRIPTIONS)
		};

		// The sections get their visibility only when these events fire after construction.
		Global.events.addHandler(UserChangeEvent.getType(), userChangeHandler);
		Global.events.addHandler(ProjectChangeEvent.getType(), projectChangeHandler);
		Global.events.addHandler(TargetUserChangeEvent.getType(), targetUserChangeHandler);
	}

	private static final NewProjectDialog createNewProjectDialog() {
		return new NewProjectDialog();
	}

	/**
	 * Each call builds a fresh dialog; being static, it can be called from COMMAND_NEW_PROJECT and
	 * from outside the class.
	 */
	public static final void showNewProjectDialog() {
		createNewProjectDialog().show();
	}

	private final void updateUserPermisions(Permissions<UserPermission> selfPermissions, Permissions<Permission> server_permissions) {

		boolean is_server_admin = server_permissions.has(Permission.SERVERADMIN);

		setVisible(serverAdmin, is_server_admin);

		// This method can only turn the menu on. For a non-server-admin it hides the server
		// section but leaves the menu's visibility to updateProject.
		if (is_server_admin) {
			setMenuVisible(true);
		}
	}

	private final void updateProject(final Project project, Permissions<Permission> permissions) {

		// Server permissions come from ViewEngine's current state, not from the event, which
		// carries only the project permissions.
		final Permissions<Permission> server_permissions = ViewEngine.getServerPermissions();
		boolean has_edit_css = server_permissions.has(Permission.EDIT_STYLESHEET);
		boolean is_server_admin = server_permissions.has(Permission.SERVERADMIN);

		// With no project, the project section is hidden, the menu shows only for server admins,
		// and the design items need both SERVERADMIN and EDIT_STYLESHEET.
		if (project == null) {

			setVisible(projectAdmin, false);
			setMenuVisible(is_server_admin);
			setVisible(editCss, is_server_admin && has_edit_css);
		} else {
			// Project ADMINISTER or server admin is enough. For example, a project admin without
			// EDIT_STYLESHEET sees the project section and the menu but no design items.
			boolean show = permissions.has(Permission.ADMINISTER);

			show |= is_server_admin;

			setVisible(projectAdmin, show);
			setMenuVisible(show);
			// The display name is HTML-encoded before setHTML so it renders as literal text.
			projectLabel.setHTML(GwtUtil.encodeLiteralForHtml(project.getDisplayName()));
			setVisible(editCss, show && has_edit_css);
		}
	}

	private final void updateTargetUser(final User targetUser, Permissions<UserPermission> target_user_permissions) {
		if (targetUser == null) {
			// With no target user, the whole user section, label included, is hidden.
			setVisible(userAdmin, false);
		} else {
			userLabel.setHTML(GwtUtil.encodeLiteralForHtml(targetUser.getDisplayName()));
			boolean profile_edit_visible = target_user_permissions.has(UserPermission.CREATE_OR_EDIT_PROFILE);
			boolean account_settings_visible = target_user_permissions.has(UserPermission.ADMIN);
			boolean subscriptions_visible = target_user_permissions.has(UserPermission.MANAGE_SUBSCRIPTIONS);
			// The label shows when any item does. With only MANAGE_SUBSCRIPTIONS the array is
			// {true, false, false, true}, so only the label and Subscriptions appear.
			setVisible(userAdmin, new boolean[] {
				profile_edit_visible || account_settings_visible || subscriptions_visible, profile_edit_visible,
				account_settings_visible, subscriptions_visible,
			});
		}
	}
}
