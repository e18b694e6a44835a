/*
 * Menu bar with one "User" item opening a vertical submenu of profile, account settings and
 * sign-out entries. Each entry issues a search or rapid-selector request for a fixed path; the
 * commands are static and shared by every UserMenu.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.MenuBar;
import com.bralatix.gwt.traction.client.UserPermission;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.view.client.ViewEngine;

public final class UserMenu extends MenuBar {
    
    private static final Command COMMAND_VIEW_PROFILE = new Command() {
        @Override
        public final void execute() {
            ViewEngine.makeSearchOrRapidSelectorRequest("/profile");
        }
    };
    
    private static final Command COMMAND_USER_SETUP = new Command() {
        @Override
        public final void execute() {
            // Checked at click time, so admins go to "/prefs" and everyone else to "/password".
            if (ViewEngine.getUserPermissions().has(UserPermission.ADMIN)) {
                ViewEngine.makeSearchOrRapidSelectorRequest("/prefs");
            } else {
                ViewEngine.makeSearchOrRapidSelectorRequest("/password");
            }
        }
    };
    
    private static final Command COMMAND_SIGN_OUT = new Command() {

        @Override
        public final void execute() {
            ViewEngine.makeSearchOrRapidSelectorRequest("/logout");
        }
    };
    
    private final MenuBar bar = new MenuBar(true);

    public UserMenu() {
        // The submenu opens only on click, without animation.
        setAutoOpen(false);
        setAnimationEnabled(false);
        
        bar.addItem(i18n.core.Profile(), COMMAND_VIEW_PROFILE);
        bar.addItem(i18n.core.Account_Settings(), COMMAND_USER_SETUP);
        bar.addItem(i18n.core.action_SignOut_tool(), COMMAND_SIGN_OUT);

        addItem(i18n.core.User(), bar);

        setStylePrimaryName("menu");
        addStyleName("user-menu");
    }
    

}
